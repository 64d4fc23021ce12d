/*
 * Turns a peer's request into a Rslt whose data is a byte array, the form SocketHelper writes
 * back. The request is either a thumbnail of a file described by the params or a whole file's
 * bytes.
 */
package prcj.p2p

import android.content.Context
import java.io.File
import java.io.InputStream
import java.util.HashMap
import prcj.common.BaseFile
import prcj.common.Rslt
import prcj.common.Util

/** Answers a peer's file requests with the bytes of files on this device. */
class BaseFilePlug(var context: Context) {
    fun process(action: String, params: HashMap<String, Any>): Rslt = when (action) {
        "GetThumbnail" -> {
            val thumb = BaseFile.getFile(context, params).getThumbnail(params)
            if (thumb.rc != 0) thumb else Rslt(0, null, (thumb.data as InputStream).use { it.readBytes() })
        }
        "ReadFileBytes" -> {
            val f = File(Util.getString(params, "path"))
            // rc 1 when the path is missing or is a folder.
            if (f.isFile) Rslt(0, null, f.readBytes()) else Rslt(1, "No file ${f.path}")
        }
        else -> Rslt(1, "Unknown action $action")
    }
}
