package com.tornevan.handheldamrchina.utilities

import android.media.MediaMetadataRetriever
import android.net.Uri

import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.MainApplication

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Function to delete all files inside a directory and your self as a directory
 */
fun deleteRecursive(f: File) {
    // listFiles() returns null when the directory cannot be read, and iterating over that null
    // throws.
    if (f.isDirectory) for (child in f.listFiles()) {
        deleteRecursive(child)
    }
    deleteFile(f)
}

fun deleteFile(path: String) {
    val file = File(path)
    deleteFile(file)
}

fun deleteFile(file: File) {
    try {
        if (file.exists()) {
            // The result of delete() is ignored, so "Deleted" is logged even if the delete failed.
            file.delete()
            Logger.i("Deleted: ${file.absolutePath}")
        }
    } catch (e: Exception) {
        Logger.e(e)
    }
}

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun generateMD5(filepath: String): String {
    /* Open the file */
    FileInputStream(filepath).use { fis ->
        val readBufferSize = 8192
        val buffer = ByteArray(readBufferSize)
        val complete: MessageDigest
        var numRead: Int

        complete = MessageDigest.getInstance("MD5")

        do {
            numRead = fis.read(buffer)
            // read may return 0 bytes without reaching the end, so only positive counts are
            // digested and the loop stops on -1.
            if (numRead > 0) {
                complete.update(buffer, 0, numRead)
            }
        } while (numRead != -1)

        val messageDigest = complete.digest()

        // Create Hex String
        val hexString = BigInteger(1, messageDigest)
                    .toString(16)
        // pad with zeroes to 32 char length
        return String.format("%32s", hexString)
                    .replace(" ", "0")
    }
}

@Throws(IOException::class)
fun readContent(filePath: String?): String {
    var content = ""
    var file = File(filePath)
    // A missing file yields an empty string rather than an exception.
    if (file.exists()) {
        content = file.readText(Charsets.UTF_8)
    }
    return content
}

@Throws(FileNotFoundException::class, UnsupportedEncodingException::class)
fun writeToFile(content: String?, filepath: String) {
    // A null content leaves any existing file untouched. println adds a trailing line separator to
    // what is written.
    if (content != null) {
        val file = File(filepath)
        if (file.exists()) {
            file.delete()
        }

        val writer = PrintWriter(file, "UTF-8")
        writer.println(content)
        writer.close()
    }
}

/**
 * Compute time for audio file.
 * @param audioPath: Audio file to compute its length.
 * @return durationInMillis, or null when the file gives none
 */
fun computeDuration(audioPath: String): Long? {
    var uri = Uri.parse(audioPath)
    var retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(MainApplication.instance.applicationContext, uri)
        var durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        // extractMetadata returns null when the duration is unknown, and so does this.
        return durationStr?.toLong()
    } finally {
        retriever.release()
    }
}
