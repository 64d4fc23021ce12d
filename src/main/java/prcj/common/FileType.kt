package prcj.common

enum class FileType(val value: Int) { File(1), Folder(2) }

/** Where a file lies; the values index BaseFile's class slots. */
enum class FileSrcType(val value: Int) { Device(1), Drive(2), Dropbox(3), OneDrive(4) }

/** Told how far a download or upload has come. */
interface ProgressListener {
    fun progress(done: Long, total: Long)
}
