/*
 * Exercises how the WebView client answers the app's URLs and how the chrome client and the web
 * dialog behave. Pages are built from a main.json written into the test folder, project files are
 * served under prj/, svg icons come out of svg.zip, and file icons are picked by type. The chrome
 * client tests drive the alert dialogs by clicking their buttons, then run idle() before checking
 * the callbacks.
 */
package prcj.common

import android.app.AlertDialog
import android.graphics.Point
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import prcj.AppTest

class WebTest : AppTest() {
    val mainPage = "file:///android_asset/main.html"

    @Test
    fun mainPageFromMainJson() {
        // With no main.json yet, the main page comes back as an empty body rather than failing.
        assertEquals("", text(mainPage))
        write("main.json", """{"title":"T","":["lib1"],"css":["c1"]}""")
        val page = text(mainPage)!!
        for (part in listOf("<title>T</title>", "src=\"prj/util.js\"", "src=\"prj/lib1.js\"", "href=\"prj/c1.css\""))
            assertTrue(part, page.contains(part))
    }

    @Test
    fun appPageFromAFolder() {
        write("app/main.json", """{"title":"A","":["x"]}""")
        // app_main.html inside a folder is built from that folder's main.json, with script paths
        // relative to the folder instead of under prj/.
        val url = "file://$dir/app/app_main.html"
        val page = text(url)!!
        assertTrue(page.contains("<title>A</title>") && page.contains("src=\"x.js\""))
        // Once main.json names a main file, that file's content is served unchanged at the same
        // URL.
        write("app/main.json", """{"title":"A","main":"index.html"}""")
        write("app/index.html", "<p>own</p>")
        assertEquals("<p>own</p>", text(url))
    }

    @Test
    fun projectFilesHelpAndIcons() {
        write("a.css", "b{}")
        // Asset URLs under prj/ read the file of the same name from the test folder.
        assertEquals("b{}", text("file:///android_asset/prj/a.css"))
        assertTrue(text("file:///android_asset/help.html")!!.contains("src=\"prj/help.js\""))
        val svg = "<svg><path d=\"M0 0h9\"/></svg>"
        ZipOutputStream(File(dir, "svg.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("star.svg"))
            it.write(svg.toByteArray())
        }
        // A name without .svg plus a query gives the zip entry with the query's fill=red inserted
        // as an attribute right after path; the .svg name gives the entry as stored.
        assertEquals("<svg><path fill=\"red\" d=\"M0 0h9\"/></svg>", text("file:///android_asset/svg/star?fill=red"))
        assertEquals(svg, text("file:///android_asset/svg/star.svg"))
        // An icon missing from the zip gives an empty body, not a null response.
        assertEquals("", text("file:///android_asset/svg/none"))
        assertTrue(text("file:///fileIcon/folder")!!.contains("#f0b400"))
        // An unknown type still gets an icon, in a colour different from the folder icon's.
        assertTrue(text("file:///fileIcon/nosuchtype")!!.contains("#9e9e9e"))
    }

    @Test
    fun pageMessages() {
        val chrome = main.mWebView.webChromeClient!!
        chrome.onConsoleMessage(ConsoleMessage("boom", "file:///a/b.js", 3, ConsoleMessage.MessageLevel.ERROR))
        assertTrue(toast()!!.contains("boom"))
        var confirmed = false
        // The lambda records the JsResult flag, so clicking the positive button must confirm the
        // alert.
        chrome.onJsAlert(main.mWebView, "u", "hi", JsResult { confirmed = it.result })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val confirm = JsResult {}
        chrome.onJsConfirm(main.mWebView, "u", "sure?", confirm)
        // The negative button on a confirm must cancel its JsResult.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(confirmed && shadowOf(confirm).wasCancelled())
        var allowed = false
        var retained = true
        // The prompt must not answer until a button is clicked; the positive button then grants
        // for this request only, with retain false.
        chrome.onGeolocationPermissionsShowPrompt("o", GeolocationPermissions.Callback { _, allow, retain -> allowed = allow; retained = retain })
        assertFalse(allowed)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(allowed && !retained)
    }

    @Test
    fun webDialog() {
        main.openDialog("file:///android_asset/help.html")
        idle()
        val dialog = ShadowDialog.getLatestDialog() as DailogWebView
        val screen = Point().also { main.windowManager.defaultDisplay.getSize(it) }
        // The dialog window takes 95 percent of the screen in each direction with integer
        // division, so a 480 wide screen gives 456.
        assertEquals(screen.x * 95 / 100, dialog.window!!.attributes.width)
        assertEquals(screen.y * 95 / 100, dialog.window!!.attributes.height)
        // While the dialog is open the activity holds its WebView in mDailogWebView, and
        // dismissing the dialog clears it.
        assertSame(dialog.mWebView, main.mDailogWebView)
        val view = shadowOf(dialog.mWebView)
        assertEquals("file:///android_asset/help.html", view.lastLoadedUrl)
        assertSame(main.db, (view.getJavascriptInterface("Native_Db") as DbNative).db)
        assertSame(main, view.getJavascriptInterface("Native_Main"))
        // The dialog's WebView serves help.html, with its help.css, from its own client as the
        // main view does.
        assertTrue(text("file:///android_asset/help.html", dialog.mWebView)!!.contains("help.css"))
        dialog.dismiss()
        idle()
        assertNull(main.mDailogWebView)
    }
}
