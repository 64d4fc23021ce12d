/*
 * Gives files at absolute paths on this device the BaseFile operations, each run inside attempt so
 * a thrown error becomes a failed Rslt. Operations that change the disk call setApi again so the
 * cached fields match.
 */
package prcj.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.HashMap

/** The device's own files; path is an absolute path. */
class DeviceFile : BaseFile() {
    override val src_type = FileSrcType.Device.value

    /**
     * The fields are a snapshot; size and exists go stale until this runs again.
     */
    override fun setApi() {
        val f = File(path)
        exists = f.exists()
        name = f.name
        fileType = if (f.isDirectory) FileType.Folder.value else FileType.File.value
        parent = f.parent
        size = f.length()
        modifiedTime = f.lastModified()
    }

    override fun ensureSignIn(callBack: JUtil.RsltUnit<Rslt>) = callBack.done(Rslt())

    private fun children(): List<BaseFile> {
        // list() returns null for a missing path or a plain file, which becomes an exception and
        // so rc -1.
        val names = File(path).list() ?: throw Exception("Not a folder: $path")
        // Sorted by name, so a folder holding a.txt and sub lists them in that order.
        return names.sorted().map { getFile(context, this, it) }
    }

    private fun toMap() = hashMapOf<String, Any?>(
        "src_type" to src_type, "src_id" to src_id, "path" to path, "name" to name, "fileType" to fileType,
        "parent" to parent, "size" to size, "modifiedTime" to modifiedTime, "exists" to exists
    )

    /**
     * A Throwable becomes Rslt.ex, which is rc -1 with its message; success is rc 0 with the
     * block's value as data.
     */
    private fun attempt(block: () -> Any?): Rslt = try {
        Rslt(0, null, block())
    } catch (th: Throwable) {
        Rslt.ex(th)
    }

    override fun list() = attempt { ArrayList(children()) }

    override fun listAsMap() = attempt { ArrayList(children().map { (it as DeviceFile).toMap() }) }

    override fun folderList() = attempt { ArrayList(children().filter { it.isFolder }) }

    override fun fileInfo() = attempt { toMap() }

    override fun createFolder() = attempt {
        // mkdirs returns false when the folder already exists, so that case is reported as a
        // failure.
        if (!File(path).mkdirs()) throw Exception("Cannot create folder $path")
        setApi()
        null
    }

    override fun download(tempFile: String, progressListener: ProgressListener) =
        attempt { copy(File(path).inputStream(), File(tempFile).outputStream(), size, progressListener) }

    override fun upload(inFile: File, progressListener: ProgressListener) = attempt {
        copy(inFile.inputStream(), File(path).outputStream(), inFile.length(), progressListener)
        setApi()
        null
    }

    override fun delete(deleteContent: Boolean) = attempt {
        val f = File(path)
        // A plain delete fails on a folder that still has contents, and that failure becomes an
        // error here.
        val deleted = if (deleteContent) f.deleteRecursively() else f.delete()
        if (!deleted) throw Exception("Cannot delete $path")
        setApi()
        null
    }

    override fun getThumbnail(prms: HashMap<String, Any>) = attempt {
        val image = BitmapFactory.decodeFile(path) ?: throw Exception("Not an image: $path")
        // Fits the longer side to 200: a 400 x 300 image scales by 0.5 to 200 x 150. Images
        // already within 200 are kept as they are.
        val scale = THUMB_SIZE.toFloat() / maxOf(image.width, image.height)
        val thumb = if (scale < 1)
            Bitmap.createScaledBitmap(image, maxOf(1, (image.width * scale).toInt()), maxOf(1, (image.height * scale).toInt()), true)
        else image
        val out = ByteArrayOutputStream()
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out)
        ByteArrayInputStream(out.toByteArray())
    }

    private fun copy(input: InputStream, output: OutputStream, total: Long, listener: ProgressListener) {
        input.use { i ->
            output.use { o ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = i.read(buf)
                    if (n == -1) break
                    o.write(buf, 0, n)
                    done += n
                    // Reports the running total after each chunk, so the last call has done equal
                    // to the bytes copied.
                    listener.progress(done, total)
                }
            }
        }
    }

    companion object {
        const val THUMB_SIZE = 200
    }
}
