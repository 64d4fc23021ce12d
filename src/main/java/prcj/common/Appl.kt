/*
 * Sets up process-wide state as the app starts: whether the build is debuggable, and the download
 * and thumbnail-cache folders, which it creates if absent. The Db opens only on first use of db.
 */
package prcj.common

import android.app.Application
import android.content.pm.ApplicationInfo
import java.io.File

class Appl : Application() {
    val db by lazy { Db(this) }

    override fun onCreate() {
        super.onCreate()
        debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        downloadDir = File(filesDir, "download").apply { mkdirs() }.path
        thumb_cache = File(cacheDir, "thumbnail").apply { mkdirs() }
    }

    companion object {
        var debug = false
        lateinit var downloadDir: String
        lateinit var thumb_cache: File
    }
}
