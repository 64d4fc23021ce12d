/*
 * Checks that starting the main activity leaves the download folder and thumbnail cache as
 * directories, loads the bundled main page with the app's own WebView clients and file-URL
 * universal access off, and gives page scripts the database and the activity under the names
 * Native_Db and Native_Main.
 */
package prcj.common

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import prcj.AppTest

class StartTest : AppTest() {
    @Test
    fun startsWithFoldersPageAndBridges() {
        assertTrue(File(Appl.downloadDir).isDirectory && Appl.thumb_cache.isDirectory)
        val view = shadowOf(main.mWebView)
        assertEquals("file:///android_asset/main.html", view.lastLoadedUrl)
        assertTrue(main.mWebView.webViewClient is Web.ViewClient && main.mWebView.webChromeClient is Web.ChromeClient)
        assertFalse(main.mWebView.settings.allowUniversalAccessFromFileURLs)
        // assertSame compares identity, so the bridge must wrap the activity's own db object.
        assertSame(main.db, (view.getJavascriptInterface("Native_Db") as DbNative).db)
        assertSame(main, view.getJavascriptInterface("Native_Main"))
    }
}
