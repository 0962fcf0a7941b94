package com.tornevan.handheldamrchina.uploader.promptuploaders

import android.content.Context
import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.models.prompts.ImagePrompt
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
import kotlin.math.ceil
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * A class for uploading image prompts.
 */
class ImageUploader {

    companion object {
        /**
         * Uploads an image prompt by either uploading file in one piece or divide it into multiple chunks.
         * Files larger than 2 MiB (2097152 bytes) are uploaded in chunks.
         * @param context application [Context]
         * @param prompt A [ImagePrompt] to be uploaded
         * @param progressCallback function that may be used to track upload progress.
         */
        fun upload(context: Context?, prompt: ImagePrompt, progressCallback: (Long, Long) -> Unit) {
            // Skipped prompts always go in one request, whatever the file size. A file of exactly
            // CHUNK_SIZE bytes is also sent whole.
            if (prompt.file.skipped || File(prompt.file.filePath).length() <= CHUNK_SIZE)
                uploadFile(context, prompt, progressCallback)
            else
                uploadChunks(context, prompt, progressCallback)
        }

        /**
         * Upload the image file in one piece.
         * @param context application [Context]
         * @param prompt A [ImagePrompt] to be uploaded
         * @param progressCallback function that may be used to track upload progress
         * @throws UploadException if upload request fails
         */
        private fun uploadFile(context: Context?, prompt: ImagePrompt, progressCallback: (Long, Long) -> Unit) {

            val url: String = getUploadUrl(prompt.pin)

            val bodyBuilder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("promptnum", prompt.promptNum.toString())
                    .addFormDataPart("corpuscode", prompt.corpusCode)
                    .addFormDataPart("prompttype", prompt.type.value)

            val queryParams: ArrayList<Pair<String, String?>> = arrayListOf(
                    Pair("projectID", prompt.projectId.toString())
            )

            // A skipped prompt sends only the "skipped" flag, with no file, hash or transcription.
            if (!prompt.file.skipped) {
                val file = File(prompt.file.filePath)

                bodyBuilder.addFormDataPart("file", file.name, RequestBody.create(
                        MediaType.parse(prompt.file.mimeType), file
                ))

                bodyBuilder.addFormDataPart("filehash", generateMD5(file.absolutePath))

                if (prompt.file.transcription != null)
                    bodyBuilder.addFormDataPart("transcription", prompt.file.transcription!!)
            } else
                bodyBuilder.addFormDataPart("skipped", true.toString())

            val deviceInfo = getDeviceInfo(context)
            if (deviceInfo != null)
                bodyBuilder.addFormDataPart("deviceinfo", deviceInfo)

            val response = HttpClient.post(
                    url,
                    bodyBuilder.build(),
                    queryParams,
                    progressCallback
            )

            // The body is read and closed before the status check, so an error message can be
            // passed on. It is null when the response has no body.
            val responseBody = response.body()?.use { it.string() }

            if (!response.isSuccessful)
                throw UploadException(responseBody)
        }

        /**
         * Divides the image file into chunks of 2 MiB and uploads them one by one.
         * @param context application [Context]
         * @param prompt A [ImagePrompt] to be uploaded
         * @param progressCallback function that may be used to track upload progress
         * @throws UploadException if upload request fails
         */
        private fun uploadChunks(context: Context?, prompt: ImagePrompt, progressCallback: (Long, Long) -> Unit) {
            val url: String = getUploadChunkUrl(prompt.pin)
            val filePath = prompt.file.filePath

            // The whole-file hash is computed once and sent with every chunk.
            val fileHash = generateMD5(filePath)
            // "use" closes the file on every exit, including the UploadExceptions thrown inside.
            RandomAccessFile(filePath, "r").use { file ->
                val fileSize = file.length()

                // Chunk numbers are 1-based. For example, a file of 2.5 × CHUNK_SIZE gives 3
                // chunks, and the last one holds 0.5 × CHUNK_SIZE.
                val numberOfChunks = ceil(fileSize / CHUNK_SIZE.toDouble()).toInt()
                val allChunksUploaded = (1..numberOfChunks).all { it in prompt.file.uploadedChunks }

                // In case all chunks are uploaded but still server fails to assemble them
                // this shouldn't really occur
                if (allChunksUploaded) {
                    // Clearing the record and setting resetChunk makes the next attempt send every
                    // chunk again with "resetchunks".
                    prompt.file.uploadedChunks = HashSet()
                    prompt.file.resetChunk = true
                    throw UploadException("All chunks were uploaded but the server was not able assemble the file.")
                }

                for (chunkNum in 1..numberOfChunks) {
                    // A leftover chunk file from an earlier failed attempt is deleted before the
                    // skip check, so chunks that are already uploaded leave no file behind.
                    val chunkFile = File("$filePath.$chunkNum.chunk")

                    if (chunkFile.exists())
                        chunkFile.delete()

                    if (chunkNum in prompt.file.uploadedChunks)
                        continue

                    // Long arithmetic keeps offsets beyond Int range correct. For example, chunk 3
                    // starts at 2 × CHUNK_SIZE.
                    val chunkFileStartPoint = CHUNK_SIZE.toLong() * (chunkNum - 1)

                    // Only the last chunk can be shorter than CHUNK_SIZE.
                    val chunkSize = minOf(CHUNK_SIZE.toLong(), fileSize - chunkFileStartPoint)

                    file.seek(chunkFileStartPoint)

                    BufferedOutputStream(FileOutputStream(chunkFile)).use { chunkFileOutputStream ->
                        var totalBytesRead = 0L
                        while (totalBytesRead < chunkSize) {
                            // The buffer never exceeds the bytes left in this chunk, so a read
                            // cannot run into the next chunk.
                            val buffer = ByteArray(minOf(8192L, chunkSize - totalBytesRead).toInt())
                            val bytesRead = file.read(buffer)

                            // If the file ends early, the chunk file stays shorter than chunkSize.
                            if (bytesRead == -1) {
                                break
                            }

                            chunkFileOutputStream.write(buffer, 0, bytesRead)

                            totalBytesRead += bytesRead
                        }
                    }

                    val bodyBuilder = MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("promptnum", prompt.promptNum.toString())
                            .addFormDataPart("corpuscode", prompt.corpusCode)
                            .addFormDataPart("prompttype", prompt.type.value)
                            .addFormDataPart("chunk", chunkFile.name,
                                    RequestBody.create(
                                            MediaType.parse(prompt.file.mimeType), chunkFile
                                    )
                            )
                            .addFormDataPart("chunkhash", generateMD5(chunkFile.absolutePath))
                            .addFormDataPart("filehash", fileHash)

                    val queryParams: ArrayList<Pair<String, String?>> = arrayListOf(
                            Pair("projectID", prompt.projectId.toString()),
                            Pair("chunknum", chunkNum.toString()),
                            Pair("totalchunks", numberOfChunks.toString())
                    )

                    if (prompt.file.transcription != null)
                        bodyBuilder.addFormDataPart("transcription", prompt.file.transcription!!)

                    val deviceInfo = getDeviceInfo(context)
                    if (deviceInfo != null)
                        bodyBuilder.addFormDataPart("deviceinfo", deviceInfo)

                    // The flag is sent with every chunk until a successful reply clears it.
                    if (prompt.file.resetChunk)
                        queryParams.add(Pair("resetchunks", true.toString()))

                    // Progress covers the whole file: already uploaded chunks plus the current one
                    val response = HttpClient.post(
                            url,
                            bodyBuilder.build(),
                            queryParams,
                            { bytesUploaded, totalBytes ->
                                progressCallback(bytesUploaded + prompt.file.uploadedChunks.size * CHUNK_SIZE, fileSize)
                            }
                    )

                    val responseBody = response.body()?.use { it.string() }

                    // An error body that is missing or not JSON reads as an empty object, so it
                    // still ends in an UploadException.
                    val jsonResponse = try { JSONObject(responseBody) } catch (e: Exception) { JSONObject() }

                    if (!response.isSuccessful) {
                        val subErrorCode = jsonResponse.optInt("subErrorCode")
                        // Only a 400 with subErrorCode 5002 drops the record of uploaded chunks.
                        // Other failures keep it, so the next attempt resumes. optInt gives 0 when
                        // the field is absent.
                        if (response.code() == 400 && subErrorCode == 5002) {
                            prompt.file.uploadedChunks = HashSet()
                            prompt.file.resetChunk = true
                        }
                        // The chunk file stays on disk after a failure and is removed on the next
                        // attempt.
                        throw UploadException(responseBody)
                    } else {
                        if (chunkFile.exists())
                            chunkFile.delete()
                    }

                    // A successful reply without "result" throws JSONException, not
                    // UploadException.
                    val resultJson = jsonResponse.getJSONObject("result")

                    // Once the server reports the file assembled, the remaining chunks are not
                    // sent.
                    if (resultJson.getBoolean("completed"))
                        return

                    val uploadedChunks = resultJson.getJSONArray("uploaded")

                    val uploadedChunkSet = HashSet<Int>()
                    for (i in 0 until uploadedChunks.length()) {
                        // A name with no number before ".chunk" makes toInt throw
                        // NumberFormatException.
                        val uploadedChunkName = uploadedChunks.getString(i)
                        // "3.chunk" and "image.jpg.3.chunk" both give 3.
                        uploadedChunkSet.add(File(uploadedChunkName).nameWithoutExtension.substringAfterLast('.').toInt())
                    }

                    // The server's list replaces the local record. Later loop steps skip the
                    // chunks it lists, and chunks it lacks are sent again.
                    prompt.file.uploadedChunks = uploadedChunkSet
                    prompt.file.resetChunk = false
                }
                // The last chunk went without the file being assembled: the chunks the server
                // lacks are sent on the next attempt.
                throw UploadException("The server did not assemble the file after its last chunk.")
            }
        }
    }
}
