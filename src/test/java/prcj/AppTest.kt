/*
 * Base for the Robolectric tests. Before each test it grants the Wi-Fi Direct permission, builds
 * and resumes MainActivity and runs queued main-looper work; afterwards it destroys the activity.
 * Its helpers feed URLs straight to the WebView client, write sample files under the download
 * folder and fake a Wi-Fi Direct connection.
 */
package prcj

import android.content.Intent
import android.graphics.Bitmap
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import java.io.File
import java.net.InetAddress
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiP2pManager
import prcj.common.Appl
import prcj.common.MainActivity
import prcj.stubs.Request
import prcj.stubs.ShadowWifiP2p

/** Starts the app as the launcher does, with the Wi-Fi Direct permission granted. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: ActivityController<MainActivity>
    val main: MainActivity get() = app.get()
    val dir get() = File(Appl.downloadDir)

    @Before
    fun start() {
        ShadowWifiP2p.clear()
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // Granted before the activity starts, so onCreate sets up P2pApi at once rather than
        // asking.
        shadowOf(context).grantPermissions(MainActivity.p2pPermission)
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup leaves posted tasks queued; idling runs them before the test body.
        idle()
    }

    @After
    fun stop() {
        app.destroy()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Calls the client's request interception directly with a stub request, without loading any
     * page.
     */
    fun get(url: String, view: WebView = main.mWebView) = view.webViewClient.shouldInterceptRequest(view, Request(url))

    /**
     * Null when get gives no response; otherwise the body as UTF-8 text.
     */
    fun text(url: String, view: WebView = main.mWebView) = get(url, view)?.data?.use { it.readBytes().decodeToString() }

    fun write(name: String, text: String) = File(dir, name).apply { parentFile!!.mkdirs(); writeText(text) }

    fun image(name: String) = File(dir, name).also { f ->
        f.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    fun toast(): String? {
        // showError posts its toast to the main looper, so pending tasks must run before the
        // latest toast is read.
        idle()
        return ShadowToast.getTextOfLatestToast()
    }

    /** The connection broadcast, with this machine as the group owner. */
    fun connect(connected: Boolean) {
        // Loopback as group owner makes socketIp point at this machine, where the activity's
        // server listens.
        val info = WifiP2pInfo().apply { groupFormed = true; groupOwnerAddress = InetAddress.getLoopbackAddress() }
        Shadow.extract<ShadowWifiP2pManager>(main.p2pApi.manager).setConnectionInfo(main.p2pApi.channel, info)
        val network = if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)
        else ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, NetworkInfo.State.DISCONNECTED)
        // The network info is in a connected or disconnected state as asked; idling lets
        // main-looper work from the broadcast run.
        main.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network))
        idle()
    }
}
