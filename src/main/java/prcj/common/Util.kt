/*
 * Small helpers for reading typed values out of maps, logging, formatting file sizes, and reaching
 * the UI from any thread.
 */
package prcj.common

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.io.ByteArrayInputStream
import java.io.InputStream

object Util {
    private const val TAG = "prcj"
    /**
     * Returns a new empty stream on each read, so one caller's reads don't affect another's.
     */
    val EMPTY_STREAM: InputStream get() = ByteArrayInputStream(ByteArray(0))

    /**
     * Throws when the key is missing or not a number; getStr gives null instead.
     */
    fun getInt(map: Map<String, Any?>, key: String) = (map[key] as Number).toInt()
    fun getStr(map: Map<String, Any?>, key: String) = map[key]?.toString()
    fun getString(map: Map<String, Any?>, key: String) = map[key] as String
    /**
     * Only a Boolean true counts; the string "true" gives false.
     */
    fun getBool(map: Map<String, Any?>, key: String) = map[key] == true

    fun log(msg: String?) { Log.i(TAG, msg ?: "null") }
    fun log(th: Throwable) { Log.e(TAG, th.message, th) }

    fun decode(uri: Uri): String = Uri.decode(uri.toString())

    fun fileSizeStr(size: Number): String {
        var s = size.toDouble()
        for (unit in arrayOf("B", "KB", "MB", "GB")) {
            // Divides by 1024 per unit: 1536 gives "1.5 KB", while 500 stays "500 B" with no
            // decimals.
            if (s < 1024) return if (unit == "B") "${size} B" else "%.1f %s".format(s, unit)
            s /= 1024
        }
        return "%.1f TB".format(s)
    }
}

/** Shows msg to the user; may be called from any thread. */
fun showError(context: Context, msg: String?) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }
}

/** The MainActivity behind context, null when there is none. */
fun getMain(context: Context): MainActivity? {
    var c: Context? = context
    while (c is ContextWrapper) {
        if (c is MainActivity) return c
        c = c.baseContext
    }
    return null
}
