/*
 * Checks the Wi-Fi Direct side against the ShadowWifiP2p stub. At setup the app registers its
 * broadcast receiver and advertises a DNS-SD TXT record with its id, brand and model; if the
 * permission is denied, advertising waits for the grant. Discovered peers land in the p2p table,
 * keyed by device address, with a connected flag of Y or N set from service answers and from peer
 * lists, and the connection broadcast sets or clears the socket address.
 */
package prcj.p2p

import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prcj.AppTest
import prcj.common.Buff
import prcj.common.MainActivity
import prcj.stubs.ShadowWifiP2p

class P2pTest : AppTest() {
    fun device(address: String) = WifiP2pDevice().apply { deviceAddress = address; deviceName = "name $address" }
    /**
     * Reads the connected column of the p2p row for an address; single fails if that row is absent
     * or duplicated.
     */
    fun connected(address: String) =
        main.db.retrieveRows("Select connected From p2p Where id = ?", arrayOf(address)).single()["connected"]

    @Test
    fun setUpRegistersAndAdvertises() {
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        assertTrue(receivers.any { it.broadcastReceiver is P2pApi.WifiBroadcastReceiver })
        val record = "prcj_data=" + Buff.hexify(listOf(0, "device-1", Build.BRAND, Build.MODEL))
        // The TXT record is looked for as hex text in the supplicant query list, so the expected
        // record is hex-encoded byte by byte and matched ignoring case.
        val hex = record.toByteArray().joinToString("") { "%02x".format(it) }
        assertTrue(ShadowWifiP2p.localServices.single().supplicantQueryList.joinToString().contains(hex, ignoreCase = true))
    }

    @Test
    fun setUpWaitsForThePermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MainActivity.p2pPermission)
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        val asked = shadowOf(second.get()).lastRequestedPermission
        assertEquals(listOf(MainActivity.p2pPermission), asked.requestedPermissions.toList())
        // Only the first activity's service exists until the grant arrives; the grant then adds
        // the second activity's.
        assertEquals(1, ShadowWifiP2p.localServices.size)
        second.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, ShadowWifiP2p.localServices.size)
        second.destroy()
    }

    @Test
    fun serviceAnswersRecordThePeer() {
        val data = Buff.hexify(listOf(0, "id-a", "brand", "model"))
        // The TXT record answer stores the decoded prcj_data list for a, and the service answer
        // that follows marks a connected.
        ShadowWifiP2p.txtRecordListener!!.onDnsSdTxtRecordAvailable("x", mutableMapOf("prcj_data" to data), device("a"))
        ShadowWifiP2p.serviceListener!!.onDnsSdServiceAvailable("_prcj", "_presence._tcp", device("a"))
        // A service name other than _prcj is ignored, so device b gets no row.
        ShadowWifiP2p.serviceListener!!.onDnsSdServiceAvailable("_other", "_presence._tcp", device("b"))
        val tbl = main.db.getTbl("p2p")
        assertEquals(listOf(0, "id-a", "brand", "model"), tbl.getAsMap("a")!!["prcj_data"])
        assertEquals("Y", connected("a"))
        assertFalse(tbl.exists("b"))
    }

    @Test
    fun peerListMarksWhoIsConnected() {
        P2pApi.updateDevice(main, device("a"))
        P2pApi.updateDevice(main, device("b"))
        ShadowWifiP2p.peers.add(device("a"))
        // Both rows exist, but only a is in the list requestPeers answers, so a becomes Y and b
        // becomes N.
        main.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        idle()
        assertEquals("Y", connected("a"))
        assertEquals("N", connected("b"))
    }

    @Test
    fun connectionBroadcastKeepsTheInfo() {
        connect(true)
        assertEquals("127.0.0.1", main.socketIp)
        // A broadcast for a dropped connection clears the kept connection info.
        connect(false)
        assertNull(main.p2pApi.connectionInfo)
    }
}
