/*
 * Stand-in for the device's launcher: starts the app under Robolectric, its host here, as a user
 * would, with the sample in stubs/sample as its download folder, and prints the page that the main
 * WebView loaded. Run: mvn -q test -Dtest=StartApp
 */
package prcj.stubs

import android.net.Uri
import android.webkit.WebResourceRequest
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prcj.common.Appl
import prcj.common.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.p2pPermission)
        File("stubs/sample").copyRecursively(File(Appl.downloadDir), overwrite = true)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = app.get().mWebView
        val url = shadowOf(view).lastLoadedUrl
        val page = view.webViewClient.shouldInterceptRequest(view, Request(url))
        println("The main WebView loaded $url:\n" + page!!.data.readBytes().decodeToString())
        app.destroy()
    }
}

/** What the WebView engine hands its client for a page's request. */
class Request(private val url: String) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
