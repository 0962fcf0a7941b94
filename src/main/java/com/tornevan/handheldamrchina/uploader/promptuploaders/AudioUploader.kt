/*
 * Sends one audio prompt to the server as a multipart form, either in a single request or in
 * numbered chunks. upload takes the single-request path for skipped prompts and for files no
 * larger than CHUNK_SIZE. Larger files are cut into temporary chunk files beside the audio, and
 * each chunk is posted with its own hash, the whole file's hash and chunk headers. The chunk path
 * keeps its resume state in prompt.file.uploadedChunks and resetChunk, reading it and rewriting it
 * from server replies, so a later call skips the chunks the server already holds. Both paths
 * report progress through the callback and signal failure by throwing.
 */
package com.tornevan.handheldamrchina.uploader.promptuploaders

import android.content.Context
import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.models.prompts.AudioPrompt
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
import kotlin.io.use
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

class AudioUploader {

    companion object {

        fun upload(
            context: Context?,
            prompt: AudioPrompt,
            progressCallback: (Long, Long) -> Unit
        ) {
            // A skipped prompt takes the single-request path even when its file is large, because
            // that path sends no file for it.
            if (prompt.file.skipped || File(prompt.file.filePath).length() <= CHUNK_SIZE) {
                uploadFile(context, prompt, progressCallback)
            } else {
                uploadChunks(context, prompt, progressCallback)
            }
        }

        @Throws(Exception::class)
        private fun uploadFile(
            context: Context?,
            prompt: AudioPrompt,
            progressCallback: (Long, Long) -> Unit
        ) {
            // The prompt fields go in as form parts, and the project ID goes in as a header.
            val uploadUrl = getUploadUrl(prompt.pin)
            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("promptnum", prompt.promptNum.toString())
                .addFormDataPart("corpuscode", prompt.corpusCode)
                .addFormDataPart("prompttype", prompt.type.value)

            val headers = arrayListOf("projectID" to prompt.projectId.toString())

            // A skipped prompt sends only the skipped flag with the common fields and device info,
            // with no file, hash or transcriptions.
            if (!prompt.file.skipped) {
                val audioFile = File(prompt.file.filePath)
                val audioFileRequestBody = RequestBody.create(
                    MediaType.parse(prompt.file.mimeType),
                    audioFile
                )

                multipartBuilder.addFormDataPart(
                    "file",
                    audioFile.name,
                    audioFileRequestBody
                )

                // Add filehash
                multipartBuilder.addFormDataPart("filehash", generateMD5(audioFile.absolutePath))

                // Add audio file transcription.
                val transcription = prompt.file.transcription
                // The transcription is left out when null, but predictedTx is always sent for a
                // recorded prompt, as an empty string when null.
                if (transcription != null) {
                    multipartBuilder.addFormDataPart("transcription", transcription)
                }

                // Add predicted transcription for audio file.
                multipartBuilder.addFormDataPart(
                    "predictedTx",
                    if (prompt.file.predictedTx == null) "" else prompt.file.predictedTx
                )
            } else {
                multipartBuilder.addFormDataPart("skipped", true.toString())
            }

            val deviceInfoJson = getDeviceInfo(context)
            if (deviceInfoJson != null) {
                multipartBuilder.addFormDataPart("deviceinfo", deviceInfoJson)
            }

            // The whole body goes in one request, so the callback receives the byte counts from
            // HttpClient unchanged.
            val response = HttpClient.post(
                uploadUrl, multipartBuilder.build(), headers, progressCallback
            )

            // The body is read and closed before the status check so its text can become the
            // UploadException message, and a response with no body gives a null message.
            var responseBody: String? = null
            response.body()?.use {
                responseBody = it.string()
            }

            if (!response.isSuccessful) {
                throw UploadException(responseBody)
            }
        }

        @Throws(Exception::class)
        private fun uploadChunks(
            context: Context?,
            prompt: AudioPrompt,
            progressCallback: (Long, Long) -> Unit
        ) {

            val uploadChunkUrl = getUploadChunkUrl(prompt.pin)
            val file = File(prompt.file.filePath)
            // The MD5 of the whole file is computed once here and sent with every chunk.
            val fileHash = generateMD5(prompt.file.filePath)

            RandomAccessFile(file, "r").use { fileStore ->
                val fileSize = fileStore.length()
                // A file 2.5 times CHUNK_SIZE gives 3 chunks, numbered 1 to 3, and the last one
                // holds the remaining half chunk.
                val totalChunks = Math.ceil(fileSize / CHUNK_SIZE.toDouble()).toInt()

                // If every chunk is already recorded as uploaded, the server never reported the
                // file as completed. The state is cleared and resetChunk is set, so the next
                // attempt resends all chunks with the reset header, and this attempt fails.
                val isAllChunksUploaded = (1..totalChunks).all {
                    prompt.file.uploadedChunks.contains(it)
                }

                if (isAllChunksUploaded) {
                    prompt.file.uploadedChunks = HashSet()
                    prompt.file.resetChunk = true
                    throw UploadException("All chunks were uploaded but the server was not able assemble the file.")
                }

                // Leftover chunk files from an earlier attempt are deleted for every index,
                // including those skipped below as already uploaded.
                for (i in 1..totalChunks) {
                    // Delete existing chunk (if any).
                    val chunkFile =
                        File(prompt.file.filePath + "." + i + ".chunk")
                    if (chunkFile.exists()) {
                        chunkFile.delete()
                    }

                    if (prompt.file.uploadedChunks.contains(i)) {
                        continue
                    }

                    // Chunk i starts at (i - 1) * CHUNK_SIZE. For the file above, chunk 3 starts
                    // at 2 * CHUNK_SIZE and holds the remaining 0.5 * CHUNK_SIZE bytes.
                    val start: Long = (i - 1) * CHUNK_SIZE.toLong()
                    val chunkSize = Math.min(CHUNK_SIZE.toLong(), fileSize - start)

                    fileStore.seek(start)
                    BufferedOutputStream(FileOutputStream(chunkFile)).use { chunkFileStore ->
                        var totalRead = 0L
                        while (totalRead < chunkSize) {
                            // The copy uses reads of at most 8192 bytes, and an early end of file
                            // stops the loop and leaves a shorter chunk.
                            val readSize = Math.min(8192L, chunkSize - totalRead)
                            val buffer = ByteArray(readSize.toInt())
                            val bytesRead = fileStore.read(buffer)
                            if (bytesRead == -1) break
                            // Only the bytes read are written, as a read may return fewer bytes
                            // than the buffer holds.
                            chunkFileStore.write(buffer, 0, bytesRead)
                            totalRead += bytesRead

                        }
                    }
                    val multiPartBuilder = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("promptnum", prompt.promptNum.toString())
                        .addFormDataPart("corpuscode", prompt.corpusCode)
                        .addFormDataPart("prompttype", prompt.type.value)
                        .addFormDataPart(
                            "chunk",
                            chunkFile.name,
                            RequestBody.create(MediaType.parse(prompt.file.mimeType), chunkFile)
                        )
                        // Add the MD5 hashes of the chunk and of the entire audio file.
                        .addFormDataPart("chunkhash", generateMD5(chunkFile.absolutePath))
                        .addFormDataPart("filehash", fileHash)

                    // The chunk number and total travel as headers, and resetchunks is added only
                    // while resetChunk is set.
                    val headers = arrayListOf(
                        "projectID" to prompt.projectId.toString(),
                        "chunknum" to i.toString(),
                        "totalchunks" to totalChunks.toString()
                    )

                    // Add audio file transcription.
                    val transcription = prompt.file.transcription
                    if (transcription != null) {
                        multiPartBuilder.addFormDataPart(
                            "transcription",
                            transcription
                        )
                    }

                    // Add predicted transcription for audio file.
                    multiPartBuilder.addFormDataPart(
                        "predictedTx", if (prompt.file.predictedTx == null) "" else prompt.file.predictedTx
                    )

                    val deviceInfoJson = getDeviceInfo(context)
                    if (deviceInfoJson != null) {
                        multiPartBuilder.addFormDataPart("deviceinfo", deviceInfoJson)
                    }

                    // Add header to reset the chunks (if required).
                    if (prompt.file.resetChunk) {
                        headers.add("resetchunks" to true.toString())
                    }

                    var responseBody: String? = null
                    val requestBody = multiPartBuilder.build()

                    // Progress is reported for the whole file: the bytes of this request plus
                    // uploadedChunks.size * CHUNK_SIZE, out of fileSize. With 2 chunks recorded
                    // and 300 bytes of the third sent, it reports 2 * CHUNK_SIZE + 300.
                    val response = HttpClient.post(
                        uploadChunkUrl, requestBody, headers
                    ) { uploadedBytes, _ ->
                        progressCallback(
                            uploadedBytes + (prompt.file.uploadedChunks.size * CHUNK_SIZE),
                            fileSize
                        )
                    }

                    response.body().use {
                        if (it != null) {
                            responseBody = it.string()
                        }
                    }

                    // The body is parsed before the status check. An error body that is missing or
                    // not JSON reads as an empty object, so it still ends in an UploadException.
                    val responseJson = try { JSONObject(responseBody) } catch (e: Exception) { JSONObject() }

                    if (!response.isSuccessful) {
                        val subErrorCode = responseJson.optInt("subErrorCode")
                        // A 400 reply with subErrorCode 5002 clears the resume state and sets
                        // resetChunk, so the next attempt starts again from chunk 1 with the reset
                        // header. Any other failure keeps the state for a resume.
                        if (response.code() == 400 && subErrorCode == 5002) {
                            prompt.file.uploadedChunks = HashSet()
                            prompt.file.resetChunk = true
                        }
                        throw UploadException(responseBody)
                    }

                    // Delete chunk file.
                    if (chunkFile.exists()) {
                        // The chunk file is removed only after a successful post, and after a
                        // thrown error it stays until the next attempt's cleanup loop.
                        chunkFile.delete()
                    }

                    // A successful reply must carry result.completed. If either is missing,
                    // getJSONObject or getBoolean throws JSONException rather than
                    // UploadException.
                    val result = responseJson.getJSONObject("result")
                    if (!result.getBoolean("completed")) {
                        // The server's list replaces the local set and resetChunk is cleared, so
                        // the server decides which chunks remain. A chunk the loop has already
                        // passed that the server still lacks is sent on a later call.
                        val uploadedChunksJson = result.getJSONArray("uploaded")
                        val uploadedChunks = HashSet<Int>()
                        for (u in 0 until uploadedChunksJson.length()) {
                            // Wrapping each entry in File keeps only its last path segment before
                            // the number is read, and a number that does not parse throws
                            // NumberFormatException.
                            val uploadedChunkFileName = File(uploadedChunksJson.getString(u))
                            // The number before the ".chunk" extension is the chunk number, e.g.
                            // "3.chunk" and "take.wav.3.chunk" both give 3.
                            uploadedChunks.add(uploadedChunkFileName.nameWithoutExtension.substringAfterLast('.').toInt())
                        }
                        prompt.file.uploadedChunks = uploadedChunks
                        prompt.file.resetChunk = false
                    } else {
                        // All chunks has been uploaded and assemble into a file by the server.
                        return
                    }
                }
                // The last chunk went without the file being assembled: the chunks the server
                // lacks are sent on the next attempt.
                throw UploadException("The server did not assemble the file after its last chunk.")
            }
        }
    }
}
