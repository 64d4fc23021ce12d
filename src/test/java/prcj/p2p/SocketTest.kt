package prcj.p2p

import android.graphics.BitmapFactory
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import prcj.AppTest
import prcj.common.Appl
import prcj.common.Buff

class SocketTest : AppTest() {
    @Test
    fun peerFileBytes() {
        connect(true)
        assertEquals("from the peer", text("file:///socket/" + write("peer.txt", "from the peer").path))
        assertNull(get("file:///socket/$dir/missing.txt"))
    }

    @Test
    fun thumbnailFromThePeer() {
        connect(true)
        val img = image("peer.jpg")
        val url = "file:///thumbnail/" + Buff.hexify(mapOf("src_type" to 1, "path" to img.path, "socket" to true))
        val bytes = get(url)!!.data.readBytes()
        // The returned image is a scaled thumbnail 200 pixels wide.
        assertEquals(200, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        // The cache file is named by src_type then the path, with each slash turned into an
        // underscore, so a path /t/peer.jpg gives 1_t_peer.jpg.
        assertArrayEquals(bytes, File(Appl.thumb_cache, "1${img.path}".replace("/", "_")).readBytes())
    }
}
