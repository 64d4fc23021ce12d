/*
 * Stand-in for the device's Wi-Fi Direct service, a host part that these machines lack.
 * A Robolectric shadow (named in robolectric.properties) for the WifiP2pManager calls that
 * Robolectric's own shadow leaves out: each reports success on the main looper, the local
 * services and DNS-SD listeners are kept, and requestPeers answers the peers a test sets.
 */
package prcj.stubs

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.ActionListener
import android.net.wifi.p2p.WifiP2pManager.Channel
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class ShadowWifiP2p : ShadowWifiP2pManager() {
    @Implementation
    protected fun discoverPeers(c: Channel, listener: ActionListener?) = succeed(listener)

    @Implementation
    protected fun requestPeers(c: Channel, listener: WifiP2pManager.PeerListListener) {
        val list = WifiP2pDeviceList(ArrayList(peers))
        Handler(Looper.getMainLooper()).post { listener.onPeersAvailable(list) }
    }

    @Implementation
    protected fun addLocalService(c: Channel, info: WifiP2pServiceInfo, listener: ActionListener?) {
        localServices.add(info)
        succeed(listener)
    }

    @Implementation
    protected fun setDnsSdResponseListeners(
        c: Channel,
        servListener: WifiP2pManager.DnsSdServiceResponseListener,
        txtListener: WifiP2pManager.DnsSdTxtRecordListener
    ) {
        serviceListener = servListener
        txtRecordListener = txtListener
    }

    @Implementation
    protected fun addServiceRequest(c: Channel, req: WifiP2pServiceRequest, listener: ActionListener?) = succeed(listener)

    @Implementation
    protected fun discoverServices(c: Channel, listener: ActionListener?) = succeed(listener)

    private fun succeed(listener: ActionListener?) {
        Handler(Looper.getMainLooper()).post { listener?.onSuccess() }
    }

    companion object {
        /** The devices that requestPeers answers. */
        val peers = ArrayList<WifiP2pDevice>()
        val localServices = ArrayList<WifiP2pServiceInfo>()
        var serviceListener: WifiP2pManager.DnsSdServiceResponseListener? = null
        var txtRecordListener: WifiP2pManager.DnsSdTxtRecordListener? = null

        /** Forgets the peers, services and listeners of an earlier run. */
        fun clear() {
            peers.clear()
            localServices.clear()
            serviceListener = null
            txtRecordListener = null
        }
    }
}
