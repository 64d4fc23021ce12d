/*
 * Recursive File extensions that total the size or entry count of the tree under the dir argument;
 * the receiver is unused. A missing or unlistable directory counts as 0.
 */
package prcj.common

import java.io.File

fun File.getDirectorySize(dir : File): Long {
  var size: Long = 0
  if (dir.exists()) {
    val fileList = dir.listFiles()
    if (fileList != null) {
      for (f in fileList) {
        size += if (f.isDirectory) getDirectorySize(f) else f.length()
      }
    }
  }
  return size
}

fun File.getDirectoryFileCount(dir: File): Int {
  var count = 0
  if (dir.exists()) {
    val fileList = dir.listFiles()
    if (fileList != null) {
      // Subdirectories count as entries too: one file plus a subdirectory holding two files gives
      // 4.
      count += fileList.size
      fileList.forEach {
        if (it.isDirectory) count += getDirectoryFileCount(it)
      }
    }
  }
  return count
}
