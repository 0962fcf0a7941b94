/*
 * Uploads the files of a conversation prompt to a server as multipart POST requests, one request
 * per file or per chunk, and reports progress for the whole conversation. upload first calls
 * getConvoInfo to get a hash over all file hashes, the total size and the bytes of files already
 * marked uploaded. It then sends each file not yet uploaded, either whole through uploadFile or in
 * pieces through uploadChunks. Both senders share state on the prompt and file objects: the
 * uploaded flags, resetUpload, uploadedChunks and resetChunk. Server errors set these flags, so
 * the next call to upload resends with reset query flags. Any failure raises UploadException and
 * ends the loop, while files sent before it stay marked uploaded.
 */
package com.tornevan.handheldamrchina.uploader.promptuploaders

import android.content.Context

import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.models.prompts.ConversationFile
import com.tornevan.handheldamrchina.models.prompts.ConversationPrompt
import com.tornevan.handheldamrchina.uploader.CHUNK_SIZE
import com.tornevan.handheldamrchina.uploader.UploadException
import com.tornevan.handheldamrchina.uploader.getDeviceInfo
import com.tornevan.handheldamrchina.uploader.getUploadChunkUrl
import com.tornevan.handheldamrchina.uploader.getUploadUrl
import com.tornevan.handheldamrchina.utilities.generateMD5

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.math.BigInteger
import java.security.MessageDigest

import kotlin.io.use
import kotlin.math.ceil
import kotlin.math.min

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * Holds no state of its own; every function works on the prompt and file objects passed in and
 * changes their flags.
 */
class ConversationUploader {
    companion object {
        /**
         * A file is marked uploaded only after its sender returns without throwing, so an
         * exception leaves that file and all later ones for the next call. Files already flagged
         * are skipped, and their sizes are already counted in prevUploaded.
         */
        fun upload(
            context: Context?,
            prompt: ConversationPrompt,
            progressCallback: (progress: Long, total: Long) -> Unit
        ) {
            // The hash covers every file, including uploaded ones, so it stays the same across
            // retries while the file contents and order are unchanged.
            val (convoHash, convoSize, prevUploaded) = getConvoInfo(prompt.files)
            var uploaded = prevUploaded

            prompt.files.forEach {
                if (!it.uploaded) {
                    val fileSize = File(it.filePath).length()

                    // Files larger than 2 MiB are sent in chunks
                    if (!it.skipped && File(it.filePath).length() > CHUNK_SIZE)
                        uploadChunks(context, prompt, it, convoSize, uploaded, convoHash, progressCallback)
                    else
                        uploadFile(context, prompt, it, convoSize, uploaded, convoHash, progressCallback)

                    it.uploaded = true
                    // This running total is the offset the next file adds to its progress. With
                    // files of 100 and 300 bytes, the second reports 100 plus its own progress,
                    // out of 400.
                    uploaded += fileSize
                }
            }
        }


        /**
         * Sends one whole file with the prompt fields, the file's MD5, the conversation hash and
         * its place in the sequence, where sequencecount is the number of files in the prompt.
         */
        private fun uploadFile(
            context: Context?,
            prompt: ConversationPrompt,
            file: ConversationFile,
            convoSize: Long,
            prevUploaded: Long,
            convoHash: String,
            progressCallback: (progress: Long, total: Long) -> Unit
        ) {
            val serverUrl = getUploadUrl(prompt.pin)
            val fileToUpload = File(file.filePath)
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("promptnum", prompt.promptNum.toString())
                .addFormDataPart("corpuscode", prompt.corpusCode)
                .addFormDataPart("prompttype", prompt.type.value)
                .addFormDataPart(
                    "file",
                    fileToUpload.name,
                    RequestBody.create(MediaType.parse(file.mimeType), fileToUpload)
                )
                .addFormDataPart("filehash", generateMD5(file.filePath))
                .addFormDataPart("convohash", convoHash)
                .addFormDataPart("sequenceno", file.sequenceNum.toString())
                .addFormDataPart("speakerno", file.speakerNum.toString())
                .addFormDataPart("sequencecount", prompt.files.size.toString())

            val queryParams = arrayListOf("projectID" to prompt.projectId.toString())

            // resetconvo goes out while resetUpload is set, which a 5015 error sets and a
            // successful response clears.
            if (prompt.resetUpload) queryParams.add("resetconvo" to true.toString())

            getDeviceInfo(context)?.let {
                body.addFormDataPart("deviceinfo", it)
            }

            file.transcription?.let {
                body.addFormDataPart("transcription", it)
            }

            // The progress value from the HttpClient callback is offset by prevUploaded, so the
            // caller sees bytes across the conversation out of convoSize.
            val response = HttpClient.post(serverUrl, body.build(), queryParams) { progress, _ ->
                progressCallback(progress + prevUploaded, convoSize)
            }
            val responseString = response.body()?.use { it.string() }

            if (!response.isSuccessful) {
                // The error body is parsed as JSON before the sub-code is read. A missing or
                // non-JSON body reads as an empty object, so it still raises UploadException.
                val jsonResponse = try { JSONObject(responseString) } catch (e: Exception) { JSONObject() }
                val subErrorCode: Int = jsonResponse.optInt("subErrorCode")

                // Sub-code 5015 flags every file in the prompt as not uploaded and sets
                // resetUpload, so the next upload resends the whole conversation with
                // resetconvo=true.
                if (response.code() == 400 && subErrorCode == 5015) {
                    prompt.files.forEach { it.uploaded = false }
                    prompt.resetUpload = true
                }

                throw UploadException(responseString)
            }

            // The flag is cleared only after a successful response, so resetconvo stays on every
            // request until one succeeds.
            prompt.resetUpload = false
        }


        /**
         * Writes numbered chunk files beside the source file and posts each chunk that
         * uploadedChunks does not hold, then replaces that set with the server's list. It returns
         * normally only when a response reports result.completed as true, and otherwise throws.
         */
        private fun uploadChunks(
            context: Context?,
            prompt: ConversationPrompt,
            file: ConversationFile,
            convoSize: Long,
            prevUploaded: Long,
            convoHash: String,
            progressCallback: (progress: Long, total: Long) -> Unit
        ) {
            val serverUrl = getUploadChunkUrl(prompt.pin)
            val inputPath = file.filePath
            val fileMD5 = generateMD5(inputPath)

            RandomAccessFile(inputPath, "r").use {
                val inputSize = it.length()
                // Chunk numbers start at 1. A file of 5 units with a chunk size of 2 gives
                // ceil(2.5) = 3 chunks.
                val numOfChunks = ceil(inputSize.toDouble() / CHUNK_SIZE).toInt()
                // If every chunk is already recorded when sending starts, an earlier attempt ended
                // without completed. The set is cleared and resetChunk is set, so the next attempt
                // sends every chunk with resetchunks=true.
                val isChunksUploadedAlready = (1..numOfChunks).all { chunkNum ->
                    file.uploadedChunks.contains(chunkNum)
                }

                if (isChunksUploadedAlready) {
                    file.uploadedChunks = HashSet()
                    file.resetChunk = true

                    throw UploadException("All chunks were uploaded but the server was not able assemble the file.")
                } else {
                    for (chunkNum in 1..numOfChunks) {
                        val outputPath = "${inputPath}.${chunkNum}.chunk"
                        val chunkFile = File(outputPath)

                        // A chunk file left from an earlier failed attempt is removed for every
                        // number, including numbers that are then skipped.
                        if (chunkFile.exists()) chunkFile.delete()

                        if (!file.uploadedChunks.contains(chunkNum)) {
                            // With a chunk size of 2 and a file of 5, chunk 3 starts at byte 4 and
                            // is min(2, 5 - 4) = 1 byte long.
                            val startByte: Long = (chunkNum - 1) * CHUNK_SIZE.toLong()
                            val chunkSize: Long = min(CHUNK_SIZE.toLong(), inputSize - startByte)

                            it.seek(startByte)

                            BufferedOutputStream(FileOutputStream(chunkFile)).use { output ->
                                var bytesCopied = 0L
                                var bytesReceived: Int

                                // Copies at most 8 KiB per read. The -1 check ends the loop if the
                                // file is shorter than expected, which would otherwise loop
                                // forever.
                                while (bytesCopied < chunkSize) {
                                    val bufferSize: Int =
                                        min(8 * 1024.toLong(), chunkSize - bytesCopied).toInt()
                                    val buffer = ByteArray(bufferSize)
                                    bytesReceived = it.read(buffer)

                                    if (bytesReceived == -1) break

                                    output.write(buffer, 0, bytesReceived)
                                    bytesCopied += bytesReceived
                                }
                            }

                            val body = MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("promptnum", prompt.promptNum.toString())
                                .addFormDataPart("corpuscode", prompt.corpusCode)
                                .addFormDataPart("prompttype", prompt.type.value)
                                .addFormDataPart(
                                    "chunk",
                                    chunkFile.name,
                                    RequestBody.create(MediaType.parse(file.mimeType), chunkFile)
                                )
                                .addFormDataPart("chunkhash", generateMD5(chunkFile.absolutePath))
                                .addFormDataPart("filehash", fileMD5)
                                .addFormDataPart("convohash", convoHash)
                                .addFormDataPart("sequenceno", file.sequenceNum.toString())
                                .addFormDataPart("speakerno", file.speakerNum.toString())
                                .addFormDataPart("sequencecount", prompt.files.size.toString())

                            val queryParams = arrayListOf(
                                "projectID" to prompt.projectId.toString(),
                                "chunknum" to chunkNum.toString(),
                                "totalchunks" to numOfChunks.toString()
                            )

                            file.transcription?.let { transcription ->
                                body.addFormDataPart("transcription", transcription)
                            }

                            getDeviceInfo(context)?.let { deviceInfo ->
                                body.addFormDataPart("deviceinfo", deviceInfo)
                            }

                            if (prompt.resetUpload) queryParams.add("resetconvo" to true.toString())
                            // resetchunks goes out while resetChunk is set, which is cleared only
                            // after a successful chunk response.
                            if (file.resetChunk) queryParams.add("resetchunks" to true.toString())

                            // Each recorded chunk is counted as a full CHUNK_SIZE, and the set is
                            // replaced after each success, so the reported total grows chunk by
                            // chunk.
                            val response = HttpClient.post(serverUrl, body.build(), queryParams) { progress, _ ->
                                progressCallback(progress + prevUploaded + file.uploadedChunks.size * CHUNK_SIZE, convoSize)
                            }
                            val responseString = response.body()?.use { responseBody -> responseBody.string() }
                            // The body is parsed before the status is checked, because both the
                            // error sub-code and the success result are read from it. An error
                            // body that is missing or not JSON reads as an empty object.
                            val jsonResponse = try { JSONObject(responseString) } catch (e: Exception) { JSONObject() }

                            if (!response.isSuccessful) {
                                val subErrorCode: Int = jsonResponse.optInt("subErrorCode")

                                if (response.code() == 400) {
                                    if (subErrorCode == 5015) {
                                        prompt.files.forEach { p -> p.uploaded = false }
                                        prompt.resetUpload = true
                                    } else if (subErrorCode == 5002) {
                                        file.uploadedChunks = HashSet()
                                        file.resetChunk = true
                                    }
                                }

                                throw UploadException(responseString)
                            }

                            prompt.resetUpload = false

                            // The chunk file is deleted only on success; after a failure it stays
                            // on disk until the check above removes it on the next attempt.
                            if (chunkFile.exists()) chunkFile.delete()

                            // getJSONObject and getBoolean throw JSONException if a successful
                            // body lacks result or completed.
                            val jsonResult = jsonResponse.getJSONObject("result")

                            // When the server reports the file assembled, the call returns at once
                            // and any later chunk numbers are not sent; upload then marks the file
                            // uploaded.
                            if (jsonResult.getBoolean("completed")) return

                            // The server reports chunk files named by their chunk number
                            val uploadedChunks = jsonResult.getJSONArray("uploaded")
                            val uploadedChunksSet = HashSet<Int>()

                            // The number before each entry's ".chunk" extension ("3.chunk",
                            // "turn.wav.3.chunk") must parse as an integer, or toInt throws
                            // NumberFormatException.
                            for (chunkIndex in 0 until uploadedChunks.length()) {
                                val chunkPath = uploadedChunks.getString(chunkIndex)
                                val chunk = File(chunkPath)
                                val chunkNumString = chunk.nameWithoutExtension.substringAfterLast('.')
                                val chunkNum = chunkNumString.toInt()

                                uploadedChunksSet.add(chunkNum)
                            }

                            // The set is replaced wholesale by the server's list, so later
                            // iterations skip any number the server already holds, while earlier
                            // numbers are not revisited in this call.
                            file.uploadedChunks = uploadedChunksSet
                            file.resetChunk = false

                        }
                    }
                    // The last chunk went without the file being assembled: the chunks the server
                    // lacks are sent on the next attempt.
                    throw UploadException("The server did not assemble the file after its last chunk.")
                }
            }
        }


        /**
         * Reads each file's length and MD5, appends the hex hashes in list order and hashes that
         * string again, so reordering the files changes the conversation hash.
         */
        private fun getConvoInfo(files: List<ConversationFile>): Triple<String, Long, Long> {
            val convoHash = StringBuilder()
            var totalSize = 0L
            var prevUploaded = 0L

            files.forEach {
                // File.length returns 0 for a missing file, so such a file adds nothing to either
                // total.
                val fileSize = File(it.filePath).length()
                val fileHash = generateMD5(it.filePath)

                convoHash.append(fileHash)
                totalSize += fileSize

                if (it.uploaded) prevUploaded += fileSize
            }

            val md5 = MessageDigest.getInstance("MD5").digest(convoHash.toString().toByteArray())

            // BigInteger(1, ...) treats the digest as positive, and toString(16) drops leading
            // zeros, which padStart restores to 32 hex digits. A digest whose first byte is 0x0A
            // prints as 31 digits starting with "a", and padding makes it start with "0a".
            return Triple(BigInteger(1, md5).toString(16).padStart(32, '0'), totalSize, prevUploaded)
        }
    }
}
