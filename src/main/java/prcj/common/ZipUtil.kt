package prcj.common

import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile

/** Reads one entry of a zip file; where the path is a folder, the entry is the file of that name inside it. */
object ZipUtil {
    fun getZipEntryStream(zip: String, name: String): InputStream? {
        val zf = File(zip)
        if (zf.isDirectory) return File(zf, name).takeIf { it.isFile }?.inputStream()
        if (!zf.isFile) return null
        val zipFile = ZipFile(zf)
        val entry = zipFile.getEntry(name)
        if (entry == null) {
            zipFile.close()
            return null
        }
        // closing the entry's stream closes the zip too
        return object : java.io.FilterInputStream(zipFile.getInputStream(entry)) {
            override fun close() {
                super.close()
                zipFile.close()
            }
        }
    }

    fun getZipEntryString(zip: String, name: String): String? =
        getZipEntryStream(zip, name)?.use { String(it.readBytes(), Charsets.UTF_8) }
}
