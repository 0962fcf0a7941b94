/*
 * Sends the file of a text-input prompt, or a marker that the prompt was skipped, to the server as
 * multipart form posts. upload sends a single request when the prompt is skipped or the file is at
 * most CHUNK_SIZE bytes, and otherwise splits the file into numbered chunk files that are posted
 * one after another. Chunk progress is kept on prompt.file: uploadedChunks and resetChunk are
 * rewritten from server replies, so calling upload again with the same prompt resumes or restarts
 * the transfer. A rejected request surfaces as UploadException carrying the server body.
 */
package com.tornevan.handheldamrchina.uploader.promptuploaders

import android.content.Context

import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.models.prompts.TextInputPrompt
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
import kotlin.math.min

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

class TextInputUploader {
    companion object {
        // Files larger than this are uploaded in chunks of this size
        private const val CHUNK_SIZE = 2097152

        /**
         * A file of exactly 2,097,152 bytes goes as one post; one byte more makes two chunks.
         */
        fun upload(
            context: Context?,
            prompt: TextInputPrompt,
            progressCallback: (totalWritten: Long, totalSize: Long) -> Unit
        ) {
             // The skipped test comes first, so a skipped prompt never depends on its file.
             // File.length() returns 0 for a missing path, which also selects the single post.
             if (prompt.file.skipped || File(prompt.file.filePath).length() <= CHUNK_SIZE) {
                uploadFile(context, prompt, progressCallback)
            } else uploadChunks(context, prompt, progressCallback)
        }

        private fun uploadFile(
            context: Context?,
            prompt: TextInputPrompt,
            progressCallback: (totalWritten: Long, totalSize: Long) -> Unit
        ) {
            val url = getUploadUrl.invoke(prompt.pin)

            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("promptnum", prompt.promptNum.toString())
                .addFormDataPart("corpuscode", prompt.corpusCode)
                .addFormDataPart("prompttype", prompt.type.value)

            // The project id travels as a query parameter, not as a form field.
            val queries = arrayListOf(Pair("projectID", prompt.projectId.toString()))

            if (!prompt.file.skipped) {
                val file = File(prompt.file.filePath)

                body.addFormDataPart(
                    "file",
                    file.name,
                    RequestBody.create(
                        MediaType.parse(prompt.file.mimeType),
                        file
                    )
                )

                // The MD5 of the whole file is sent alongside its contents.
                body.addFormDataPart("filehash", generateMD5(file.absolutePath))

                if (prompt.file.transcription != null) {
                    body.addFormDataPart("transcription", prompt.file.transcription!!)
                }
            } else {
                // A skipped prompt carries only this flag, with no file, hash or transcription.
                body.addFormDataPart("skipped", true.toString())
            }

            // Device info is optional; when it is null, no field is added.
            getDeviceInfo(context)?.also {
                body.addFormDataPart("deviceinfo", it)
            }

            val response = HttpClient.post(
                url,
                body.build(),
                queries,
                progressCallback
            );

            var responseBody: String?  = null
            // The body is read and closed before the status check, so the error text can go into
            // the exception; on success it is discarded.
            response.body()?.use {
                responseBody = it.string()
            }

            if(!response.isSuccessful) {
                throw UploadException(responseBody)
            }
        }


        private fun uploadChunks(
            context: Context?,
            prompt: TextInputPrompt,
            progressCallback: (totalWritten: Long, totalSize: Long) -> Unit
        ) {

            val url = getUploadChunkUrl.invoke(prompt.pin)
            val filePath = prompt.file.filePath;

            // The whole-file hash is computed once, before the loop, and sent with every chunk
            // request.
            val fileHash = generateMD5(filePath)
            RandomAccessFile(filePath, "r").use { inputFile ->

                val fileLength = inputFile.length();
                // For example, 5,000,000 bytes / 2,097,152 = 2.38, which rounds up to 3 chunks,
                // and the last chunk holds 805,696 bytes.
                val totalChunks = ceil(fileLength.toDouble() / CHUNK_SIZE).toInt();

                // If every chunk is already marked as held, an earlier attempt sent them all but
                // no reply reported completion. The local state is cleared and resetChunk is set,
                // so the next call resends from chunk 1 with resetchunks=true.
                val allChunksUploaded = (1 .. totalChunks).all {
                    prompt.file.uploadedChunks.contains(it)
                }

                if (allChunksUploaded) {

                    prompt.file.uploadedChunks = HashSet();
                    prompt.file.resetChunk = true;

                    throw UploadException("All chunks were uploaded but the server was not able assemble the file.")
                }

                var chunkNum = 0;

                // The pre-increment makes chunkNum run from 1 to totalChunks inclusive.
                while (++chunkNum <= totalChunks) {

                    val chunkFile = File("$filePath.$chunkNum.chunk")

                    // A leftover chunk file from an earlier attempt is removed even when this
                    // chunk is then skipped.
                    if (chunkFile.exists()) {
                        chunkFile.delete()
                    }

                    if (prompt.file.uploadedChunks.contains(chunkNum)) {
                        continue;
                    }

                    //Copy chunk to new File
                    val startPosition = CHUNK_SIZE * (chunkNum - 1).toLong();
                    // Converting (chunkNum - 1) to Long makes the product a Long, so the offset
                    // cannot overflow Int. For example, chunk 3 starts at 4,194,304. Only the last
                    // chunk can be shorter than CHUNK_SIZE.
                    val chunkSize = min(CHUNK_SIZE.toLong(),fileLength - startPosition);

                    inputFile.seek(startPosition)

                    BufferedOutputStream(FileOutputStream(chunkFile)).use { outputStream ->
                        var sizeRead = 0L;
                        var length = 0

                        while (sizeRead < chunkSize) {
                            // Each read asks for at most 8 KiB and never more than the chunk still
                            // needs, so it cannot run into the next chunk. End of file stops the
                            // copy early.
                            val buffer = ByteArray(min(1024L * 8, chunkSize - sizeRead).toInt());
                            length = inputFile.read(buffer)
                            if (length == -1) break;
                            outputStream.write(buffer, 0, length)
                            sizeRead += length
                        }
                    }

                    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("promptnum", prompt.promptNum.toString())
                        .addFormDataPart("corpuscode", prompt.corpusCode)
                        .addFormDataPart("prompttype", prompt.type.value)
                        .addFormDataPart(
                            "chunk",
                            chunkFile.name,
                            RequestBody.create(
                                MediaType.parse(prompt.file.mimeType),
                                chunkFile
                            )
                        )
                        .addFormDataPart("chunkhash", generateMD5(chunkFile.absolutePath))
                        .addFormDataPart("filehash", fileHash)

                    val queries = arrayListOf(
                        Pair("projectID", prompt.projectId.toString()),
                        Pair("chunknum", chunkNum.toString()),
                        Pair("totalchunks", totalChunks.toString())
                    )

                    if (prompt.file.transcription != null) {
                        body.addFormDataPart("transcription", prompt.file.transcription!!)
                    }

                    getDeviceInfo(context)?.also {
                        body.addFormDataPart("deviceinfo", it)
                    }

                    if (prompt.file.resetChunk) {
                        queries.add(Pair("resetchunks", true.toString()))
                    }

                    // Progress is shifted by CHUNK_SIZE bytes for each chunk already held and
                    // measured against the whole file. With 2 chunks held and 100 bytes of the
                    // third written, it reports 4,194,404 of fileLength.
                    val response = HttpClient.post(
                        url,
                        body.build(),
                        queries
                    ) { totalWritten: Long, _: Long ->
                        progressCallback(
                            totalWritten + (prompt.file.uploadedChunks.size * CHUNK_SIZE),
                            fileLength
                        )
                    }

                    var responseBody: String?  = null

                    response.body()?.use {
                        responseBody = it.string()
                    }

                    // The response body is parsed as JSON before the status is checked. A missing or
                    // non-JSON body reads as an empty object, so an error still raises an
                    // UploadException.
                    val data = try { JSONObject(responseBody) } catch (e: Exception) { JSONObject() }

                    if (!response.isSuccessful) {
                        val errorCode = data.optInt("subErrorCode");

                        // On a 400 reply whose subErrorCode is 5002, the local chunk list is
                        // dropped and the next attempt asks the server to reset.
                        if (response.code() == 400 && errorCode == 5002) {
                            prompt.file.uploadedChunks = HashSet();
                            prompt.file.resetChunk = true;
                        }

                        throw UploadException(responseBody)
                    }

                    // The chunk file is removed only after a successful post; after a failure it
                    // remains until the next attempt reaches it.
                    if (chunkFile.exists()) {
                        chunkFile.delete();
                    }

                    // In org.json, getJSONObject and getBoolean throw JSONException when the key
                    // is missing.
                    val results = data.getJSONObject("result")

                    // While the server reports the file as not complete, its list of held chunks
                    // replaces the local one and the loop moves to the next chunk.
                    if (!results.getBoolean("completed")) {

                        val chunksUploaded = results.getJSONArray("uploaded")
                        val uploadedChunks = HashSet<Int>()

                        for (index in 0 until chunksUploaded.length()) {
                            val file = File(chunksUploaded.getString(index))
                            // The server lists the chunks it holds as file names, and the chunk
                            // number is the one before the ".chunk" extension ("3.chunk",
                            // "form.json.3.chunk"). The returned set replaces the local set, so
                            // later iterations skip exactly the chunks the server holds.
                            uploadedChunks.add(file.nameWithoutExtension.substringAfterLast('.').toInt())
                        }

                        prompt.file.uploadedChunks = uploadedChunks
                        // resetChunk is cleared after the first accepted request, so only that
                        // request carries resetchunks.
                        prompt.file.resetChunk = false;

                        continue;
                    }

                    // A completed reply means the server holds the whole file, so the upload ends
                    // here.
                    return;
                }
                // The last chunk went without the file being assembled: the chunks the server
                // lacks are sent on the next attempt.
                throw UploadException("The server did not assemble the file after its last chunk.")
            }
        }
    }
}
