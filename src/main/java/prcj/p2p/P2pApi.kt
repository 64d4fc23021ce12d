/*
 * Sets up Wi-Fi Direct on this device: it registers a broadcast receiver, starts peer discovery,
 * advertises a DNS-SD service with a TXT record, and listens for the same service on other
 * devices. Peer lists and service responses all end in updateDevice, which merges each device's
 * fields into the "p2p" table under its device address and marks its row connected = 'Y'.
 * PeerListener first sets connected = 'N' on every row and then re-marks each listed peer, so the
 * flag follows the latest peer list. The receiver keeps connectionInfo in step with connection
 * broadcasts. It reads manager and channel, so SetUp must run before any callback arrives.
 */
package prcj.p2p

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Parcelable
import android.provider.Settings

import prcj.common.Buff
import prcj.common.Util
import prcj.common.getDb

class P2pApi(var context: Context) {
    /**
     * Assigned only in SetUp; reading either one before SetUp has run throws, so SetUp assigns
     * both before it registers the receiver.
     */
    lateinit var manager : WifiP2pManager
    lateinit var channel : WifiP2pManager.Channel
    /**
     * Set asynchronously by the receiver once connection details arrive, and cleared to null when
     * a connection broadcast reports no connection.
     */
    var connectionInfo: WifiP2pInfo? = null
    /**
     * Kept so that a repeated SetUp can unregister the previous receiver before registering a new
     * one.
     */
    var rcvr: WifiBroadcastReceiver? = null

    private var setupDone = false
    /**
     * Used both as the advertised instance name and as the filter on incoming service responses,
     * so the two devices must agree on this value.
     */
    private val _serviceName = "_prcj"

    fun SetUp()
    {
        val p2pFilter = IntentFilter()
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)

        this.manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        this.channel = this.manager.initialize(context, context.mainLooper, null)

        // Without this, calling SetUp twice would leave two receivers registered, and every
        // broadcast would be handled twice.
        rcvr?.let { context.unregisterReceiver(it) }
        rcvr = WifiBroadcastReceiver(this)
        context.registerReceiver(rcvr, p2pFilter)

        // Once discovery starts, this fetches the current peer list at once instead of waiting for
        // the first peers-changed broadcast.
        this.manager.discoverPeers(this.channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                val peerListener = PeerListener(context)
                manager.requestPeers(channel, peerListener)
            }

            override fun onFailure(reasonCode: Int) {
                Util.log("discoverPeers failed reasonCode:"+reasonCode)
            }
        } )


        val txtRecord = HashMap<String, String>()

        // TXT record payload: 0, device id, brand and model
        val prcjData = arrayListOf(0, Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID), Build.BRAND, Build.MODEL)
        // Other devices receive this value in their TXT record listener, and updateDevice turns it
        // back into data with Buff.parseHex.
        txtRecord["prcj_data"] = Buff.hexify(prcjData)

        val service = WifiP2pDnsSdServiceInfo.newInstance(_serviceName, "_presence._tcp", txtRecord)

        this.manager.addLocalService(this.channel, service, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                Util.log("Local service added")
            }

            override fun onFailure(reasonCode: Int) {
                Util.log("Failed to add a service")
            }
        })

        // The service listener updates only the device fields and passes no data, so it keeps any
        // stored prcj_data. The TXT listener also replaces prcj_data.
        this.manager.setDnsSdResponseListeners(this.channel,
            object : WifiP2pManager.DnsSdServiceResponseListener {
                override fun onDnsSdServiceAvailable(instanceName: String?, registrationType: String?,srcDevice: WifiP2pDevice) {
                    if(instanceName == _serviceName) {
                        updateDevice(context, srcDevice, null)
                    }
                }
            },
            object : WifiP2pManager.DnsSdTxtRecordListener {
                override fun onDnsSdTxtRecordAvailable(fullDomain: String?, record: MutableMap<String, String>, device: WifiP2pDevice) {

                    if (record.containsKey("prcj_data")) {
                        updateDevice(context, device, record["prcj_data"]!!)
                    }

                }
            })

        // A request created with no arguments matches every DNS-SD service. It is added before
        // discoverServices is called, and discovery needs that request to return any results.
        val serviceRequest = WifiP2pDnsSdServiceRequest.newInstance()
        this.manager.addServiceRequest(this.channel,
            serviceRequest,
            object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Util.log("Added service discovery request")
                }

                override fun onFailure(reasonCode: Int) {
                    Util.log("Failed adding service discovery request")
                }
            })

        this.manager.discoverServices(this.channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                Util.log("Service discovery initiated")
            }

            override fun onFailure(errorCode: Int) {
                Util.log("Service discovery failed")
            }
        })

        setupDone = true
    }

    companion object {
        /**
         * Loads the stored map for this address, or starts an empty one, and overwrites only the
         * four device fields. prcj_data changes only when hexData is given, and it must parse to a
         * non-null value. For example, a peer-list update with null hexData keeps the prcj_data
         * stored earlier from a TXT record.
         */
        fun updateDevice(context: Context, device: WifiP2pDevice, hexData: String? = null) {
            val db = context.getDb()
            val tbl = db.getTbl("p2p")
            val item = if(tbl.exists(device.deviceAddress)) tbl.getAsMap(device.deviceAddress)!! else hashMapOf<String,Any>()
            item["deviceName"] = device.deviceName
            item["isGroupOwner"] = device.isGroupOwner
            item["isServiceDiscoveryCapable"] = device.isServiceDiscoveryCapable
            item["status"] = device.status
            if (hexData != null) {
                item["prcj_data"] = Buff.parseHex(hexData)!!
            }
            tbl.put(device.deviceAddress, item)
            // Flags the device as currently seen. PeerListener sets this back to 'N' for all rows
            // at the start of each new peer list.
            db.execute("Update p2p Set connected = 'Y' Where id = ?", device.deviceAddress)
        }
    }

    /**
     * Holds the P2pApi so that broadcasts can reach its manager, channel and connectionInfo.
     */
    class WifiBroadcastReceiver(private val plug: P2pApi) : BroadcastReceiver() {
        private fun normalizeAddr(addr: ByteArray): String {
            var buff = ""
            for ((i, a) in addr.withIndex()) {
                if(i > 0) { buff += "." }
                buff = buff +  (0x0FF and a.toInt())
            }
            return buff
        }

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
                    // Connection details arrive later in the callback, so connectionInfo keeps its
                    // old value until then.
                    if (networkInfo.isConnected) {
                        plug.manager.requestConnectionInfo(plug.channel, object : WifiP2pManager.ConnectionInfoListener {
                            override fun onConnectionInfoAvailable(info: WifiP2pInfo) {
                                plug.connectionInfo = info
                                Util.log("Connected: Address: ${info.groupOwnerAddress} Owner:${info.isGroupOwner}")
                            }
                        })
                    } else {
                        plug.connectionInfo = null
                    }
                }
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    val device = intent.getParcelableExtra<Parcelable>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE) as WifiP2pDevice
                    Util.log("My Device ${device.deviceName} - ${device.deviceAddress}")
                }
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    val peerListener = PeerListener(plug.context)
                    plug.manager.requestPeers(plug.channel, peerListener)
                }
                WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION -> {
                    // The default 10000 matches neither state, so a missing extra logs nothing.
                    val discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, 10000)
                    if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                        // Wifi P2P Discovery has started
                        Util.log("P2P Discovery started")
                    }
                    else if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
                        // Wifi P2P Discovery has stopped
                        Util.log("P2P Discovery stopped")
                    }
                }
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    // Check whether Wi-Fi P2P is enabled
                    val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                    // A missing extra gives -1, which takes the "not enabled" branch.
                    if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                        // Wi-Fi P2P is enabled
                        Util.log("P2P enabled")
                    } else {
                        // Wi-Fi P2P is not enabled
                        Util.log("P2P not enabled")
                    }
                }
            }
        }
    }

    /**
     * Receives peer lists from discovery success and from peers-changed broadcasts.
     */
    class PeerListener(var context: Context) : WifiP2pManager.PeerListListener {
        override fun onPeersAvailable(peers: WifiP2pDeviceList?) {
            val db = context.getDb()
            // Clears the flag on every row before reapplying it, so devices that left the list
            // stay at 'N'. A null list returns after this reset and leaves every row at 'N'.
            db.execute("Update p2p Set connected = 'N'")
            db.getTbl("p2p")

            if(peers == null) return

            for(device in peers.deviceList) {
                updateDevice(context, device)
            }
        }
    }
}
