/*
 * Keeps named files in the JVM temp directory: it saves, checks, reads and deletes them, extracts
 * zip archives there, and reads `.json` files as text. The directory path is worked out once and
 * cached in the object's shared state, so every operation uses the same folder.
 */
package kz.landavo.filempp

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Collections
import java.util.zip.ZipFile

object FileManagerUtil {

    private const val BUFFER_SIZE = 4096

    private var cacheDir = ""

    fun saveFile(name: String, byteArray: ByteArray) {
        removeFile(name)
        // Bytes go first to a temp file with a generated name, which is then renamed to the exact
        // requested name. The old copy is deleted beforehand so the rename target is free.
        File.createTempFile(name, ".temp").apply { writeBytes(byteArray) }.renameTo(File(getCacheDirName() + name))
    }

    /**
     * True only when a directory entry's name equals `name` exactly. If the directory cannot be
     * listed, the result is false.
     */
    fun checkFile(name: String) = getCacheDir().listFiles()?.map { it.name }?.firstOrNull { it == name }?.isNotEmpty() ?: false

    fun removeFile(name: String) {
        getCacheDir().listFiles()?.filter { it.name == name }?.forEach { it.delete() } ?: return
    }

    fun getFile(name: String) = getCacheDir().listFiles()?.firstOrNull { it.name == name }?.readBytes()

    fun unzipFile(name: String) = unzip(File(getCacheDirName() + name), getCacheDirName())

    fun getJsonAsString(name: String): String {
        val jsonFile = File(getCacheDirName() + name)
        // Returns an empty string when the file is missing, is a directory, or its name lacks the
        // `.json` suffix.
        return if (jsonFile.exists() && jsonFile.isFile && name.endsWith(".json")) jsonFile.readText() else ""
    }

    // The temp directory is taken from the path of a freshly created temp file.
    private fun getCacheDirName(): String {
        // A blank value means the path has not been resolved yet.
        if (cacheDir.isNotBlank()) {
            return cacheDir
        }

        cacheDir = File.createTempFile("temp", ".temp").parent + File.separator
        return cacheDir
    }

    private fun getCacheDir() = File(getCacheDirName())

    private fun unzip(zipFilePath: File, destDirectory: String) {
        File(destDirectory).run {
            if (!exists()) {
                mkdirs()
            }
        }
        val destPath = File(destDirectory).canonicalFile.toPath()
        ZipFile(zipFilePath).use { zip ->
            Collections.list(zip.entries())
                .forEach { entry ->
                    val filePath = destDirectory + File.separator + entry.name
                    // Entries whose canonical path falls outside the destination, such as "../x",
                    // are skipped.
                    if (!File(filePath).canonicalFile.toPath().startsWith(destPath)) {
                        return@forEach
                    }
                    zip.getInputStream(entry).use { input ->
                        if (!entry.isDirectory) {
                            // Parent folders are created because a file entry may come before its
                            // directory entry.
                            File(filePath).parentFile?.mkdirs()
                            extractFile(input, filePath)
                        } else {
                            File(filePath).mkdirs()
                        }
                    }
                }
        }
    }

    private fun extractFile(
        inputStream: InputStream,
        destFilePath: String
    ) {
        BufferedOutputStream(FileOutputStream(destFilePath)).use { bos ->
            val bytesIn = ByteArray(BUFFER_SIZE)
            // Copies in 4096-byte chunks until `read` returns -1. Only `read` bytes are written,
            // so a final chunk of 100 bytes writes 100.
            var read = inputStream.read(bytesIn)
            while (read != -1) {
                bos.write(bytesIn, 0, read)
                read = inputStream.read(bytesIn)
            }
        }
    }
}
