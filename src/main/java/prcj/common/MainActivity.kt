/*
 * Starts the app's one screen: a WebView loading main.html, with the Db and this activity exposed
 * to its script. It also runs a socket server for peers on port 8988 and sets up Wi-Fi Direct once
 * the permission is held.
 */
package prcj.common

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import java.net.ServerSocket
import prcj.p2p.P2pApi
import prcj.p2p.SocketHelper

class MainActivity : Activity() {
    lateinit var db: Db
    lateinit var mWebView: Web.View
    var mDailogWebView: Web.View? = null
    lateinit var p2pApi: P2pApi
    val port = PORT
    /** The Wi-Fi Direct group owner, where the peer's socket server listens. */
    val socketIp: String? get() = p2pApi.connectionInfo?.groupOwnerAddress?.hostAddress
    private var server: ServerSocket? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = getDb()
        db.createTable("p2p", arrayOf("connected"))

        mWebView = Web.View(this)
        mWebView.doSetting()
        mWebView.webViewClient = Web.ViewClient(this)
        mWebView.webChromeClient = Web.ChromeClient(this)
        mWebView.addJavascriptInterface(DbNative(db), "Native_Db")
        mWebView.addJavascriptInterface(this, "Native_Main")
        setContentView(mWebView)
        mWebView.loadUrl("file:///android_asset/main.html")

        // startServer returns null if the port can't be bound. onDestroy closes the server, which
        // ends its accept loop.
        server = SocketHelper.startServer(this, port)
        p2pApi = P2pApi(this)
        // Without the permission, setup waits for onRequestPermissionsResult.
        if (checkSelfPermission(p2pPermission) == PackageManager.PERMISSION_GRANTED) p2pApi.SetUp()
        else requestPermissions(arrayOf(p2pPermission), 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is read; a denial leaves Wi-Fi Direct not set up.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) p2pApi.SetUp()
    }

    override fun onDestroy() {
        server?.close()
        p2pApi.rcvr?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    @JavascriptInterface
    fun openDialog(url: String) {
        // Script calls arrive off the UI thread, so the dialog is shown through runOnUiThread.
        runOnUiThread { DailogWebView(this, url).show() }
    }

    companion object {
        const val PORT = 8988
        /**
         * API 33 and later use NEARBY_WIFI_DEVICES; older versions use fine location.
         */
        val p2pPermission: String
            get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.NEARBY_WIFI_DEVICES
            else Manifest.permission.ACCESS_FINE_LOCATION
    }
}
