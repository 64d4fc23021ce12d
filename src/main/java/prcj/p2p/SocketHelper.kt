package prcj.p2p

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.HashMap
import kotlin.concurrent.thread
import prcj.common.Buff
import prcj.common.MainActivity
import prcj.common.Rslt
import prcj.common.Util

/**
 * A plug's request to the peer over one socket, and the peer's side that answers it.
 * Each frame is an int length and that many bytes: the request is one frame of Buff text;
 * the answer is the rc, then a frame with msg and a frame with the data bytes.
 */
class SocketHelper {
    lateinit var main: MainActivity
    lateinit var socket: Socket

    fun init(main: MainActivity, socket: Socket) {
        this.main = main
        this.socket = socket
    }

    fun processRequest(plug: String, action: String, params: Map<String, Any?>): Rslt = socket.use {
        val out = DataOutputStream(it.getOutputStream())
        writeFrame(out, Buff.stringify(mapOf("plug" to plug, "action" to action, "params" to params)).toByteArray())
        val input = DataInputStream(it.getInputStream())
        val rc = input.readInt()
        Rslt(rc, String(readFrame(input)), readFrame(input))
    }

    /** Reads one request from the accepted socket, hands it to the named plug and writes back its Rslt. */
    @Suppress("UNCHECKED_CAST")
    fun serve() = socket.use {
        val rslt = try {
            val req = Buff.parse(readFrame(DataInputStream(it.getInputStream()))) as HashMap<String, Any>
            val params = req["params"] as HashMap<String, Any>
            when (req["plug"]) {
                "BaseFilePlug" -> BaseFilePlug(main).process(req["action"] as String, params)
                else -> Rslt(1, "Unknown plug ${req["plug"]}")
            }
        } catch (th: Throwable) {
            Rslt.ex(th)
        }
        val out = DataOutputStream(it.getOutputStream())
        out.writeInt(rslt.rc)
        writeFrame(out, (rslt.msg ?: "").toByteArray())
        writeFrame(out, rslt.data as? ByteArray ?: ByteArray(0))
    }

    private fun writeFrame(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
        out.flush()
    }

    private fun readFrame(input: DataInputStream) = ByteArray(input.readInt()).also { input.readFully(it) }

    companion object {
        /** Answers the peers' requests on port until the returned server is closed; null when it can't listen. */
        fun startServer(main: MainActivity, port: Int): ServerSocket? = try {
            val server = ServerSocket(port)
            thread(isDaemon = true) {
                while (!server.isClosed) {
                    try {
                        val socket = server.accept()
                        thread(isDaemon = true) { SocketHelper().apply { init(main, socket) }.serve() }
                    } catch (e: IOException) {
                        if (!server.isClosed) Util.log(e)
                    }
                }
            }
            server
        } catch (e: IOException) {
            Util.log(e)
            null
        }
    }
}
