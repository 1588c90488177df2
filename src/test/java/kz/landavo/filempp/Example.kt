package kz.landavo.filempp

import java.io.File

// Caches the zip given first, unzips it and prints the JSON of each further name in it.
fun main(args: Array<String>) = with(FileManagerUtil) {
    // The first argument is a zip path; only its file name becomes the cache key.
    val zip = File(args[0])
    saveFile(zip.name, zip.readBytes())
    println("${zip.name} saved: ${checkFile(zip.name)}, ${getFile(zip.name)?.size} bytes")
    unzipFile(zip.name)
    // Further names are paths inside the extracted zip.
    args.drop(1).forEach { println("$it: ${getJsonAsString(it)}") }
    removeFile(zip.name)
    println("${zip.name} removed: ${!checkFile(zip.name)}")
}
