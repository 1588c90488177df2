/*
 * Checks FileManagerUtil against the system temp directory, which some assertions read directly to
 * see where saved and extracted files land. Each test first caches bytes with saveFile, then
 * checks them through checkFile, getFile, getJsonAsString or plain File reads. The zip test builds
 * its archive in memory, caches it, and then unzips it by name.
 */
package kz.landavo.filempp

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.*

class FileManagerUtilTest {

    // The nanoTime prefix keeps these names apart from files left in the shared temp directory by
    // other runs.
    private val id = "fm${System.nanoTime()}"
    private val tempDir = File(System.getProperty("java.io.tmpdir"))

    @Test
    fun saveFileReplacesAnOlderFile() {
        FileManagerUtil.saveFile("$id.bin", byteArrayOf(1, 2, 3))
        // The shorter second write must replace the whole file; bytes left over from the first
        // write would read back as 4, 2, 3 instead of 4.
        FileManagerUtil.saveFile("$id.bin", byteArrayOf(4))
        assertContentEquals(byteArrayOf(4), File(tempDir, "$id.bin").readBytes())
    }

    @Test
    fun checkFileAndGetFileFindOnlySavedFiles() {
        FileManagerUtil.saveFile("$id.bin", byteArrayOf(1, 2, 3))
        assertTrue(FileManagerUtil.checkFile("$id.bin"))
        assertContentEquals(byteArrayOf(1, 2, 3), FileManagerUtil.getFile("$id.bin"))
        assertFalse(FileManagerUtil.checkFile("$id.none"))
        assertNull(FileManagerUtil.getFile("$id.none"))
    }

    @Test
    fun removeFileDeletesTheFile() {
        FileManagerUtil.saveFile("$id.bin", byteArrayOf(1))
        FileManagerUtil.removeFile("$id.bin")
        assertFalse(FileManagerUtil.checkFile("$id.bin"))
        assertNull(FileManagerUtil.getFile("$id.bin"))
        assertFalse(File(tempDir, "$id.bin").exists())
    }

    @Test
    fun unzipFileExtractsIntoTheCacheOnly() {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("$id/"))
            it.putNextEntry(ZipEntry("$id/settings.json"))
            it.write("{\"a\":1}".toByteArray())
            // Directory entries end in a slash and carry no data, yet a/b must still exist as a
            // directory afterwards.
            it.putNextEntry(ZipEntry("$id/a/b/"))
            it.putNextEntry(ZipEntry("$id/c/d.json"))
            it.write("{}".toByteArray())
            // This entry's path climbs above the cache; the last assertion requires that nothing
            // is written beside the temp directory.
            it.putNextEntry(ZipEntry("../$id.json"))
            it.write("{}".toByteArray())
        }
        FileManagerUtil.saveFile("$id.zip", zip.toByteArray())
        FileManagerUtil.unzipFile("$id.zip")
        assertEquals("{\"a\":1}", FileManagerUtil.getJsonAsString("$id/settings.json"))
        assertTrue(File(tempDir, "$id/a/b").isDirectory)
        assertEquals("{}", FileManagerUtil.getJsonAsString("$id/c/d.json"))
        assertFalse(File(tempDir.parentFile, "$id.json").exists())
    }

    @Test
    fun getJsonAsStringIsEmptyForOtherNamesAndMissingFiles() {
        FileManagerUtil.saveFile("$id.txt", "{}".toByteArray())
        // Valid JSON content under a .txt name still gives an empty string, so the name decides,
        // not the content.
        assertEquals("", FileManagerUtil.getJsonAsString("$id.txt"))
        assertEquals("", FileManagerUtil.getJsonAsString("$id.json"))
    }
}
