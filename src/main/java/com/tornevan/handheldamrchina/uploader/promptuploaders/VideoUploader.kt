/*
 * Uploads a recorded video prompt to the server, either as one multipart form or, for a
 * non-skipped file larger than 2 MiB, as a series of 2 MiB chunks. upload picks the path.
 * uploadFile sends the whole file with its MD5 hash. uploadChunks copies each chunk to a temporary
 * file beside the source and posts it with both the chunk hash and the whole-file hash.
 * prompt.file.uploadedChunks and resetChunk carry state from one attempt to the next, so a retry
 * skips chunks the server already holds and can ask it to reset; any failure surfaces as
 * UploadException.
 */
package com.tornevan.handheldamrchina.uploader.promptuploaders

import android.content.Context
import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.models.prompts.VideoPrompt
import com.tornevan.handheldamrchina.uploader.UploadException
import com.tornevan.handheldamrchina.uploader.getDeviceInfo
import com.tornevan.handheldamrchina.uploader.getUploadChunkUrl
import com.tornevan.handheldamrchina.uploader.getUploadUrl
import com.tornevan.handheldamrchina.utilities.generateMD5
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection.HTTP_BAD_REQUEST
import kotlin.math.ceil
import kotlin.math.min
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

class VideoUploader {

    companion object {

        /**
         * Bytes per chunk, and also the size limit for a single upload: a file of exactly 2097152
         * bytes still goes through uploadFile.
         */
        private const val CHUNK_SIZE = 2097152L
        private const val BUFFER_SIZE = 8192L
        /**
         * Compared with the server's subErrorCode on a 400 response to detect a chunk hash
         * mismatch.
         */
        private const val CHUNK_HASH_ERROR = 5002

        fun upload(context: Context?, prompt: VideoPrompt, progressCallback: (Long, Long) -> Unit) {

            // The skipped check comes first, so a skipped prompt never goes chunked and its file
            // length is never read.
            if(!prompt.file.skipped && File(prompt.file.filePath).length() > CHUNK_SIZE) {
                uploadChunks(context, prompt, progressCallback)
            } else {
                uploadFile(context, prompt, progressCallback)
            }
        }

        @Throws(IOException::class)
        private fun uploadFile(context: Context?, prompt: VideoPrompt, progressCallback: (Long, Long) -> Unit) {
            val url = getUploadUrl(prompt.pin)

            val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("promptnum", prompt.promptNum.toString())
                .addFormDataPart("corpuscode", prompt.corpusCode)
                .addFormDataPart("prompttype", prompt.type.value)

            // projectID travels as a request header, not as a form field.
            val headers = arrayListOf("projectID" to prompt.projectId.toString())

            // A skipped prompt sends only "skipped"=true, with no file part, hash or
            // transcription.
            if (!prompt.file.skipped) {
                val f = File(prompt.file.filePath)

                requestBody.addFormDataPart("file", f.name, RequestBody.create(
                    MediaType.parse(prompt.file.mimeType), f
                ))

                requestBody.addFormDataPart("filehash", generateMD5(f.absolutePath))

                prompt.file.transcription?.let { requestBody.addFormDataPart("transcription", it) }
            } else {
                requestBody.addFormDataPart("skipped", true.toString())
            }

            val deviceInfo = getDeviceInfo(context)
            deviceInfo?.let { requestBody.addFormDataPart("deviceinfo", it) }

            val response = HttpClient.post(url, requestBody.build(), headers, progressCallback)
            // The body is read and closed before the status check so it can become the exception
            // message; it may be null.
            val responseBody = response.body()?.use { body ->  body.string() }

            if (!response.isSuccessful) {
                throw UploadException(responseBody)
            }
        }

        @Throws(IOException::class)
        private fun uploadChunks(context: Context?, prompt: VideoPrompt, progressCallback: (Long, Long) -> Unit) {

            val url = getUploadChunkUrl(prompt.pin)

            val filePath = prompt.file.filePath
            val fileHash = generateMD5(filePath)

            RandomAccessFile(filePath, "r").use { inputStream ->
                val fileSize = inputStream.length()
                // Rounds up, so a 5,000,000-byte file gives 2.38 and then 3 chunks, the last
                // holding 805,696 bytes.
                val chunks = ceil(fileSize.toDouble() / CHUNK_SIZE).toInt()

                // If every chunk is already recorded, the server received them all but never
                // completed the file. The recorded set is cleared and resetChunk is set, so the
                // next attempt resends everything with the resetchunks header.
                if ((1..chunks).all { chunk -> chunk in prompt.file.uploadedChunks }) {
                    prompt.file.uploadedChunks = HashSet()
                    prompt.file.resetChunk = true
                    throw UploadException("All chunks were uploaded but the server was not able assemble the file.")
                }

                for (chunk in 1..chunks) {
                    // Temporary copies are named from the source path, such as
                    // "video.mp4.3.chunk".
                    val chunkFile = File("$filePath.$chunk.chunk");

                    if (chunkFile.exists()) {
                        // A leftover copy from an earlier failed attempt is deleted before the
                        // skip check, so skipped chunks also lose their stale files.
                        chunkFile.delete()
                    }

                    if (chunk in prompt.file.uploadedChunks) continue;

                    var bytesRead: Long = 0

                    //Seek to the start of the chunk position
                    val start = CHUNK_SIZE * (chunk - 1)
                    // This caps the last chunk at what remains; in the 5,000,000-byte example,
                    // chunk 3 starts at 4,194,304 and reads 805,696 bytes.
                    val bytesToRead = min(CHUNK_SIZE, fileSize - start)

                    inputStream.seek(start)

                    //Write to chunk file
                    BufferedOutputStream (FileOutputStream (chunkFile)).use { outputStream ->
                        while (bytesRead < bytesToRead) {
                            // The buffer never exceeds the bytes still owed to this chunk, so a
                            // read cannot run into the next chunk.
                            val bufferSize = min(BUFFER_SIZE, bytesToRead - bytesRead).toInt()
                            val buffer = ByteArray(bufferSize)

                            val bytes = inputStream.read(buffer)

                            // A read of -1 means end of file, and the chunk ends short.
                            if(bytes == -1) {
                                break
                            }

                            outputStream.write(buffer, 0, bytes)
                            bytesRead += bytes;
                        }
                    }

                    val requestBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("promptnum", prompt.promptNum.toString())
                        .addFormDataPart("corpuscode", prompt.corpusCode)
                        .addFormDataPart("prompttype", prompt.type.value)
                        .addFormDataPart("chunk", chunkFile.name, RequestBody.create(MediaType.parse(prompt.file.mimeType), chunkFile))
                        .addFormDataPart("chunkhash", generateMD5(chunkFile.absolutePath))
                        .addFormDataPart("filehash", fileHash)

                    // chunknum is 1-based, and together with totalchunks it tells the server where
                    // this piece goes.
                    val headers = arrayListOf(
                        "projectID" to prompt.projectId.toString(),
                        "chunknum" to chunk.toString(),
                        "totalchunks" to chunks.toString()
                    )

                    prompt.file.transcription?.let { requestBody.addFormDataPart("transcription", it) }

                    val deviceInfo = getDeviceInfo(context)
                    deviceInfo?.let { requestBody.addFormDataPart("deviceinfo", it) }

                    if (prompt.file.resetChunk) {
                        headers.add("resetchunks" to true.toString())
                    }

                    // Adds a full CHUNK_SIZE for each chunk already recorded. With 2 chunks
                    // recorded and 1,000 bytes of the current one sent, it reports 4,195,304 of
                    // fileSize.
                    val response = HttpClient.post(url, requestBody.build(), headers) { uploadedBytes, _ ->
                        progressCallback(uploadedBytes + (prompt.file.uploadedChunks.size * CHUNK_SIZE), fileSize)
                    }

                    val responseBody = response.body()?.use { body ->  body.string() }
                    // The body is parsed before the status check because a failure needs
                    // "subErrorCode" from it. A null or non-JSON body reads as an empty object, so
                    // a failure still raises an UploadException.
                    val jsonObj = try { JSONObject(responseBody) } catch (e: Exception) { JSONObject() }

                    if (!response.isSuccessful) {
                        val subErrorCode = jsonObj.optInt("subErrorCode")

                        //Chunk Hash Error - Reset Chunks
                        if (response.code() == HTTP_BAD_REQUEST && subErrorCode == CHUNK_HASH_ERROR) {
                            prompt.file.uploadedChunks = HashSet()
                            prompt.file.resetChunk = true
                        }

                        throw UploadException(responseBody)
                    }

                    if (chunkFile.exists()) {
                        chunkFile.delete()
                    }

                    val result = jsonObj.getJSONObject("result")
                    val isComplete = result.getBoolean("completed")

                    // completed means the server assembled the file. The method returns and leaves
                    // uploadedChunks as it is.
                    if (isComplete) {
                        return
                    }

                    val uploadedChunksArray = result.getJSONArray("uploaded")
                    val uploadedChunks = HashSet<Int>()

                    for (i in 0 until uploadedChunksArray.length()) {
                        // Server entries are parsed by taking the number before the ".chunk"
                        // extension, so "3.chunk" and "video.mp4.3.chunk" give 3. A name without
                        // such a number throws NumberFormatException.
                        uploadedChunks.add(Integer.parseInt(File(uploadedChunksArray.getString(i)).nameWithoutExtension.substringAfterLast('.')))
                    }

                    prompt.file.uploadedChunks = uploadedChunks
                    prompt.file.resetChunk = false
                }
                // The last chunk went without the file being assembled: the chunks the server
                // lacks are sent on the next attempt.
                throw UploadException("The server did not assemble the file after its last chunk.")
            }
        }
    }
}
