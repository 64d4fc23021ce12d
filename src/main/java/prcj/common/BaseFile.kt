/*
 * Provides a common base for files from several storage sources, and a factory that builds the
 * right subclass for a source type. Callers get instances through getFile, which loads each
 * implementation class by name once into a shared array, creates it with its no-argument
 * constructor and calls setup. setup stores the context, source id and path before setApi runs.
 * getThumbnailStream decodes a hex-encoded parameter map and returns a cached thumbnail file if
 * one exists. Otherwise it fetches the thumbnail from a peer over a socket or from the file's own
 * getThumbnail, and wraps the result so its bytes get written to the cache.
 */
package prcj.common

import android.content.Context

import com.dropbox.core.DbxException

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.HashMap

import prcj.p2p.SocketHelper

@Suppress("UNCHECKED_CAST")
abstract class BaseFile : Buffable {
    /**
     * Must run before other instance methods, since setApi is called only after context, src_id
     * and path are assigned and may rely on them.
     */
    fun setup(context: Context, src_id: String?, path: String) {
        this.context = context
        this.src_id = src_id
        this.path = path
        setApi()
    }

    abstract val src_type: Int
    @Throws(DbxException::class)
    abstract fun getThumbnail(prms: HashMap<String, Any>): Rslt
    abstract fun ensureSignIn(callBack: JUtil.RsltUnit<Rslt>)
    abstract fun setApi()
    abstract fun list(): Rslt
    abstract fun listAsMap(): Rslt
    abstract fun folderList(): Rslt
    abstract fun fileInfo(): Rslt
    abstract fun createFolder(): Rslt
    abstract fun download(tempFile: String, progressListener: ProgressListener): Rslt
    abstract fun upload(inFile: File, progressListener: ProgressListener): Rslt
    abstract fun delete(deleteContent: Boolean = true): Rslt
    lateinit var context:Context
    /**
     * Derived from fileType, so it stays false while fileType keeps its -1 default.
     */
    val isFolder :Boolean get() = fileType == FileType.Folder.value
    var exists: Boolean = false
    var name: String? = null
    var fileType: Int = -1
    var parent: String? = null
    var size: Long = -1
    var modifiedTime: Long = -1
    var src_id: String? = null
    lateinit var path: String

    companion object {
        /**
         * Indexed by FileSrcType value and filled once on first use; a slot stays null when its
         * class cannot be loaded.
         */
        private lateinit var classArr: Array<Class<BaseFile>?>
        fun getFile(context: Context, map: HashMap<String, Any>): BaseFile {
            return getFile(context, Util.getInt(map, "src_type"), Util.getStr(map,"src_id"), Util.getString(map, "path") )
        }
        /**
         * The child path is the parent path plus "/" plus name; for a parent path "/" and name "a"
         * this gives "//a", which the factory normalizes to "/a".
         */
        fun getFile(context: Context, parentFile: BaseFile, name: String): BaseFile {
            val f = getFile(context, parentFile.src_type, parentFile.src_id, parentFile.path + "/" + name)
            f.name = name
            return f
        }
        fun getFile(context: Context, src_type: Int, src_id:String?, pth:String) :BaseFile {
            // Rejects any type outside the Device to OneDrive range before the array is indexed.
            if (src_type < FileSrcType.Device.value || src_type > FileSrcType.OneDrive.value)
                throw Error("Invalid src_type $src_type for $src_id and $pth")
            // implementation classes are looked up by name so that missing modules are skipped
            if (!::classArr.isInitialized) {
                classArr = Array(5){null}
                try {classArr[FileSrcType.Device.value] = Class.forName("prcj.common.DeviceFile") as Class<BaseFile>} catch (e: Exception) {}
                try {classArr[FileSrcType.Drive.value] = Class.forName("prcj.googledrive.DriveFile") as Class<BaseFile>} catch (e: Exception) {}
                try {classArr[FileSrcType.Dropbox.value] = Class.forName("prcj.dropbox.DropboxFile") as Class<BaseFile>} catch (e: Exception) {}
                try {classArr[FileSrcType.OneDrive.value] = Class.forName("prcj.onedrive.OneDriveFile") as Class<BaseFile>} catch (e: Exception) {}
            }
            // A type inside the range can still fail here when its implementation class was not
            // found.
            val c = classArr[src_type] ?:
                    throw Exception("No BaseFile class found for src_type $src_type")
            // Needs a public no-argument constructor on the implementation class.
            val f = c.newInstance()
            f.context = context
            f.setup(context, src_id, pth.replace("//","/"))
            return f
        }

        @Throws(DbxException::class, IOException::class)
        fun getThumbnailStream(context: Context, fileData:String): InputStream? {
            val parms = Buff.parseHex(fileData) as HashMap<String, Any>
            val src_type = Util.getInt(parms, "src_type")
            val src_id = Util.getStr(parms, "src_id")
            val path = Util.getString(parms, "path")
            // The flag is removed from the map when set, so it is not forwarded with the request
            // parameters.
            val socket = Util.getBool(parms, "socket")
            if (socket) parms.remove("socket")
            // The cache name joins src_type and the path with slashes turned into underscores,
            // e.g. type 2 and "/a/b" give "2_a_b", which then gets ".jpg" because it has no dot.
            var fileName = "$src_type$path".replace("/","_")
            if (fileName.indexOf(".") == -1) fileName += ".jpg"
            val f = File(Appl.thumb_cache,fileName)
            if (f.exists()) return FileInputStream(f)
            if (socket) { // request the thumbnail from the peer over a socket
                val socket = Socket()
                socket.bind(null)
                // Connection waits at most 500 ms; on any failure the socket is closed before the
                // error is rethrown.
                try { socket.connect(InetSocketAddress(getMain(context)!!.socketIp, getMain(context)!!.port), 500) } catch (th: Throwable) { socket.close(); throw th }
                val sh = SocketHelper()
                sh.init(getMain(context)!!, socket)
                val rslt = sh.processRequest("BaseFilePlug","GetThumbnail", parms)
                // A nonzero rc is logged and yields null rather than an exception.
                if (rslt.rc != 0) { Util.log(rslt.msg); return null }
                val inStream = ByteArrayInputStream(rslt.data as ByteArray)
                return CachedInputStream(inStream, object : JUtil.RsltUnit<ByteArray> {
                    override fun done(rslt: ByteArray) {
                       // The bytes passed to this callback are saved under the cache name, so a
                       // later call returns them via the file check above.
                       f.writeBytes(rslt)
                    }
                })
            } else {
                val thumb = getFile(context, src_type, src_id, path).getThumbnail(parms)
                if (thumb.rc != 0) { Util.log(thumb.msg); return null }
                return CachedInputStream(thumb.data as InputStream, object : JUtil.RsltUnit<ByteArray> {
                    override fun done(rslt: ByteArray) {
                       f.writeBytes(rslt)
                    }
                })
            }
        }
    }
}
