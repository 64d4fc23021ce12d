/*
 * Checks how BaseFile.getFile resolves a file from a source type, a map or a parent folder. It
 * then runs each DeviceFile operation on real files under the download folder. It also tests the
 * thumbnail and EXIF URLs answered by the WebView client, and the folder size and count helpers.
 */
package prcj.common

import android.graphics.BitmapFactory
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import prcj.AppTest

@Suppress("UNCHECKED_CAST")
class FileTest : AppTest() {
    @Test
    fun getFileBySrcTypeMapAndParent() {
        val folder = BaseFile.getFile(main, FileSrcType.Device.value, null, "$dir/")
        assertTrue(folder is DeviceFile && folder.isFolder && folder.exists)
        val byMap = BaseFile.getFile(main, hashMapOf("src_type" to 1, "path" to "$dir/x.txt"))
        assertEquals("x.txt", byMap.name)
        assertFalse(byMap.exists)
        // A child's path is the parent's path, a slash and the name.
        assertEquals("$dir/x.txt", BaseFile.getFile(main, folder, "x.txt").path)
    }

    @Test
    fun badSrcTypesAreRefused() {
        // An unknown type such as 5 is expected to throw an Error. Drive, a known type, is
        // expected to throw an Exception saying there is no BaseFile class for it.
        assertThrows(Error::class.java) { BaseFile.getFile(main, 5, null, "/") }
        val missing = assertThrows(Exception::class.java) { BaseFile.getFile(main, FileSrcType.Drive.value, null, "/") }
        assertTrue(missing.message!!.contains("No BaseFile class"))
    }

    @Test
    fun deviceFileCalls() {
        val folder = BaseFile.getFile(main, 1, null, "$dir/f")
        assertEquals(0, folder.createFolder().rc)
        assertTrue(folder.isFolder)
        var progress = 0L
        val listener = object : ProgressListener {
            override fun progress(done: Long, total: Long) { progress = done }
        }
        val file = BaseFile.getFile(main, folder, "a.txt")
        assertEquals(0, file.upload(write("in.txt", "hello"), listener).rc)
        // copy reports a running total, so the last call after uploading "hello" gives 5.
        assertEquals(5L, progress)
        BaseFile.getFile(main, folder, "sub").createFolder()
        assertEquals(listOf("a.txt", "sub"), (folder.list().data as List<BaseFile>).map { it.name })
        assertEquals(listOf("sub"), (folder.folderList().data as List<BaseFile>).map { it.name })
        // Entry 0 is a.txt, which holds the five uploaded bytes.
        assertEquals(5L, (folder.listAsMap().data as List<Map<String, Any?>>)[0]["size"])
        assertEquals("$dir/f", (folder.fileInfo().data as Map<String, Any?>)["path"])
        val out = File(dir, "out.txt")
        assertEquals(0, file.download(out.path, listener).rc)
        assertEquals("hello", out.readText())
        var signedIn = -1
        folder.ensureSignIn(object : JUtil.RsltUnit<Rslt> {
            override fun done(rslt: Rslt) { signedIn = rslt.rc }
        })
        assertEquals(0, signedIn)
        // A plain delete on a folder still holding a.txt and sub fails; the recursive one
        // succeeds.
        assertNotEquals(0, folder.delete(false).rc)
        assertEquals(0, folder.delete(true).rc)
        assertFalse(File("$dir/f").exists())
        assertNotEquals(0, folder.list().rc)
    }

    @Test
    fun thumbnailIsMadeThenServedFromTheCache() {
        val img = image("pic.jpg")
        val url = "file:///thumbnail/" + Buff.hexify(mapOf("src_type" to 1, "path" to img.path))
        // The cache file name is the source type followed by the path, with each slash turned into
        // an underscore.
        val cache = File(Appl.thumb_cache, "1${img.path}".replace("/", "_"))
        val stream = get(url)!!.data
        // The cache is expected only after the stream has been read to its end, as with
        // CachedInputStream.
        assertFalse(cache.exists())
        val bytes = stream.readBytes()
        assertEquals(200, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        assertArrayEquals(bytes, cache.readBytes())
        img.delete()
        // With the image deleted, the same bytes must come from the cache.
        assertArrayEquals(bytes, get(url)!!.data.readBytes())
    }

    @Test
    fun exifThumbnail() {
        val withThumb = File("src/test/resources/exif.jpg").absoluteFile
        val thumb = get("file:///exif/" + withThumb)!!.data.readBytes()
        assertEquals(16, BitmapFactory.decodeByteArray(thumb, 0, thumb.size).width)
        // A JPEG without an embedded thumbnail gets no response.
        assertNull(get("file:///exif/" + image("plain.jpg").path))
    }

    @Test
    fun folderSizeAndCount() {
        write("t/a.txt", "abc")
        write("t/s/b.txt", "de")
        val tree = File(dir, "t")
        // Three bytes plus two give 5. The tree holds a.txt, folder s and s/b.txt, and the
        // expected count is 3.
        assertEquals(5L, tree.getDirectorySize(tree))
        assertEquals(3, tree.getDirectoryFileCount(tree))
    }
}
