/*
 * Shows a dialog sized to most of the screen that hosts a Web.View opened on loadUrl, with the
 * database bridge and the activity exposed to page scripts as "Native_Db" and "Native_Main". While
 * the dialog is up, the activity's mDailogWebView field points at this view, and both cancel and
 * dismiss set it back to null.
 */
package prcj.common

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout

class DailogWebView(var main: MainActivity, var loadUrl: String) : Dialog(main), DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
  lateinit var mWebView: Web.View
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestWindowFeature(Window.FEATURE_NO_TITLE)

    val layout = LinearLayout(context)
    layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    mWebView = Web.View(main)
    mWebView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    mWebView.doSetting()
    mWebView.webViewClient = Web.ViewClient(main)
    mWebView.webChromeClient = Web.ChromeClient(main)
    // Clearing history and the cache (disk files too, because of true) makes each new dialog start
    // with no earlier pages or cached resources.
    mWebView.clearHistory()
    mWebView.clearCache(true)
    layout.addView(mWebView)

    mWebView.loadUrl(loadUrl)
    mWebView.requestFocus()
    mWebView.requestFocusFromTouch()

    mWebView.addJavascriptInterface(DbNative(main.db), "Native_Db")
    mWebView.addJavascriptInterface(main, "Native_Main")

    // Lets other activity code reach the page in the open dialog; onDismiss and onCancel reset it.
    main.mDailogWebView = mWebView
    setContentView(layout)

    // dialog covers 95% of the screen in each direction
    val point = Point()
    main.windowManager.defaultDisplay.getSize(point)
    // Multiplying before dividing keeps integer rounding to one step, e.g. a 1080x1920 display
    // gives a 1026x1824 dialog.
    val width = point.x * 95 / 100
    val height = point.y * 95 / 100
    window?.setLayout(width, height)
    // ARGB colour: black at alpha 0x40, roughly a quarter opaque.
    window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#40000000")))

    this.setOnCancelListener(this)
    this.setOnDismissListener(this)
  }

  override fun onDismiss(dialog: DialogInterface?) {
    main.mDailogWebView = null
  }

  override fun onCancel(dialog: DialogInterface?) {
    main.mDailogWebView = null
  }

}//class
