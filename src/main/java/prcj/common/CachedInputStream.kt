/*
 * Wraps a stream so that every byte read through it is also copied into memory. When a read first
 * reports the end of the stream, the collected bytes go to done.
 */
package prcj.common

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Passes the stream's bytes through and hands all of them to done once the stream ends. */
class CachedInputStream(private val stream: InputStream, private val done: JUtil.RsltUnit<ByteArray>) : InputStream() {
    private val bytes = ByteArrayOutputStream()
    /**
     * Set at the first end, so done runs once even if the caller reads -1 again.
     */
    private var ended = false

    override fun read(): Int {
        val b = stream.read()
        if (b == -1) end() else bytes.write(b)
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = stream.read(b, off, len)
        if (n == -1) end() else bytes.write(b, off, n)
        return n
    }

    override fun available() = stream.available()

    /**
     * Closing before a read reaches the end leaves done uncalled.
     */
    override fun close() = stream.close()

    private fun end() {
        if (ended) return
        ended = true
        done.done(bytes.toByteArray())
    }
}
