/*
 * Restores a recording session from local files and the server's upload records, then walks the
 * user through its prompts. init runs off the main thread. It parses the script, fetches upload
 * status, and turns that JSON into a ParsedResponse through parseJson. updatePrompts then marks
 * each prompt UPLOADED or SUBMITTED, or leaves it alone, deletes unreferenced files and advances
 * curPromptIndex. Stats are built next, and the callbacks run on the main looper. next and current
 * then hand out NEW prompts, wrapping around the list. prompts and stats are lateinit, so they
 * must not be read before init succeeds.
 */
package com.tornevan.handheldamrchina.models

import android.os.Handler
import android.os.Looper
import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.models.prompts.AudioPrompt
import com.tornevan.handheldamrchina.models.prompts.ConversationFile
import com.tornevan.handheldamrchina.models.prompts.ConversationPrompt
import com.tornevan.handheldamrchina.models.prompts.ImagePrompt
import com.tornevan.handheldamrchina.models.prompts.InstructionPrompt
import com.tornevan.handheldamrchina.models.prompts.Prompt
import com.tornevan.handheldamrchina.models.prompts.PromptState.NEW
import com.tornevan.handheldamrchina.models.prompts.PromptState.SUBMITTED
import com.tornevan.handheldamrchina.models.prompts.PromptState.UPLOADED
import com.tornevan.handheldamrchina.models.prompts.TextInputPrompt
import com.tornevan.handheldamrchina.models.prompts.VideoPrompt
import com.tornevan.handheldamrchina.utilities.computeDuration
import com.tornevan.handheldamrchina.utilities.deleteRecursive
import com.tornevan.handheldamrchina.utilities.readContent
import org.jetbrains.anko.doAsync
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import kotlin.Pair

/**
 * Collects the chunk numbers already on the server by taking each chunks entry's file name without
 * its extension as an integer; an entry like dir/3.bin gives 3. A null object yields an empty set.
 * A missing chunks array throws JSONException, and a non-numeric name throws
 * NumberFormatException.
 */
fun parseUploadedChunks(jsonObject: JSONObject?): Set<Int> {
    val uploadedChunks: MutableSet<Int> = mutableSetOf()

    if (jsonObject != null) {
        val chunksArray = jsonObject.getJSONArray("chunks")
        for (j in 0 until jsonObject.getJSONArray("chunks").length())
            uploadedChunks.add(File(chunksArray.getString(j)).nameWithoutExtension.toInt())
    }

    return uploadedChunks
}

/**
 * Maps each key of the sequences object, parsed as an integer sequence number, to a pair of its
 * uploaded chunk set and its uploaded flag. Each sequence object must carry a chunks array and an
 * uploaded boolean, or a JSONException is thrown. Null input gives an empty map.
 */
fun parseUploadingConversation(jsonObject: JSONObject?): Map<Int, Pair<Set<Int>, Boolean>> {
    val uploadedChunks: MutableMap<Int, Pair<Set<Int>, Boolean>> = mutableMapOf()

    if (jsonObject != null) {
        val sequences = jsonObject.getJSONObject("sequences")
        val keys = sequences.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val sequenceObject = sequences.getJSONObject(key)

            val seqNum = key.toInt()
            val sequenceUploadedChunks = parseUploadedChunks(sequenceObject)
            val sequenceUploadedStatus = sequenceObject.getBoolean("uploaded")

            uploadedChunks[seqNum] = Pair(sequenceUploadedChunks, sequenceUploadedStatus)
        }
    }
    return uploadedChunks
}

/**
 * Each uploaded entry goes into the uploaded set, and also into the skipped set when its skipped
 * flag is true. Each uploading entry keeps its full JSON object so that chunk progress can be read
 * from it later, and a repeated key keeps the last object. A null body returns empty collections
 * and a null maxSkippable.
 */
fun parseJson(jsonString: String?): ParsedResponse {
    println(jsonString)
    val totalUploadedPrompts: MutableSet<Pair<Int, String>> = mutableSetOf()
    val totalUploadingPrompts: MutableMap<Pair<Int, String>, JSONObject> = mutableMapOf()
    val skippedPrompts: MutableSet<Pair<Int, String>> = mutableSetOf()
    var maxSkippable: Int? = null

    if(jsonString == null) {
        return ParsedResponse(totalUploadedPrompts, totalUploadingPrompts, skippedPrompts, maxSkippable)
    }
    val mainJsonObject = JSONObject(jsonString)
    val resultJsonObject = mainJsonObject.getJSONObject("result")
    val uploadedDataArray = resultJsonObject.getJSONArray("uploaded")
    val uploadingDataArray = resultJsonObject.getJSONArray("uploading")
    maxSkippable = resultJsonObject.getInt("numskippable")

    for (i in 0 until uploadedDataArray.length()) {
        val jsonObject = uploadedDataArray.getJSONObject(i)
        val promptNum = jsonObject.getInt("promptnum")
        val corpusCode = jsonObject.getString("corpuscode")
        val isSkipped = jsonObject.getBoolean("skipped")

        val promptDetails = Pair(promptNum, corpusCode)
        totalUploadedPrompts.add(promptDetails)

        if (isSkipped) {
            skippedPrompts.add(promptDetails)
        }
    }

    for (i in 0 until uploadingDataArray.length()) {
        val jsonObject = uploadingDataArray.getJSONObject(i)
        val promptNum = jsonObject.getInt("promptnum")
        val corpusCode = jsonObject.getString("corpuscode")

        val promptDetails = Pair(promptNum, corpusCode)
        totalUploadingPrompts[promptDetails] = jsonObject
    }

    // A non-positive count becomes null; for example 0 or -1 gives null, while 3 stays 3.
    if (maxSkippable <= 0) {
        maxSkippable = null
    }
    return ParsedResponse(totalUploadedPrompts, totalUploadingPrompts, skippedPrompts, maxSkippable)
}

/**
 * One user's session for a project. Recordings live in location under a directory named
 * pin_projectName, for example 1234_X, and the script is read from resourceDir.
 */
class Session(
    val pin: String,
    val projectId: Int,
    val projectNum: String,
    val projectName: String,
    resourceDir: String,
    location: String,
) {
    /**
     * Within this class, completed is set only by getPrompt, once no NEW prompt remains.
     */
    var completed: Boolean = false
    var closed: Boolean = false

    lateinit var prompts: List<Prompt>
    lateinit var stats: SessionStats

    /**
     * updatePrompts adds one for each prompt it marks UPLOADED or SUBMITTED. With prompt states
     * [UPLOADED, SUBMITTED, NEW, NEW] the index ends at 2, the first NEW prompt. When every prompt
     * is counted, the index equals prompts.size, which current handles by searching instead.
     */
    private var curPromptIndex = 0

    internal val sessionDir: File = File(location, "${pin}_${projectName}")
    internal val scriptDir: File = File(resourceDir)

    /**
     * Both outcomes, onSuccess with the prompt count plus the completed and remaining lists, and
     * onFailure with the error, are posted to the main looper.
     */
    fun init(
        onSuccess: (Int, List<Prompt>, List<Prompt>) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        doAsync {
            try {
                // The directory must exist before updatePrompts lists it; an existing directory is
                // kept so that earlier recordings can be matched to prompts.
                if (!sessionDir.exists()) {
                    sessionDir.mkdirs()
                }

                // parse script
                try {
                    // A script failure reaches onFailure before any server request is made.
                    prompts = parseScript(scriptDir, pin, projectId, sessionDir.absolutePath)
                } catch (ex: ScriptError) {
                    Handler(Looper.getMainLooper()).post {
                        onFailure(ex)
                    }
                    return@doAsync
                }

                // fetch uploaded files from remote server
                val fetchUploadsUrl = "https://collect.example/amr/v6/pins/$pin/files?projectID=$projectId"
                val fetchUploadsResp = HttpClient.get(fetchUploadsUrl)
                if (fetchUploadsResp.isSuccessful) {
                    // update prompts
                    val (uploaded, uploading, skipped, maxSkippable) = parseJson(
                        fetchUploadsResp.body()?.string()
                    )
                    // The four ParsedResponse fields are destructured in declaration order; this
                    // local completed list shadows the class's completed flag.
                    val (completed, remaining) = updatePrompts(uploaded, uploading, skipped)

                    // Stats depend on the prompt states set by updatePrompts, so they must be
                    // built after it.
                    stats = SessionStats.init(prompts, maxSkippable)
                    Handler(Looper.getMainLooper()).post {
                        onSuccess(prompts.size, completed, remaining)
                    }
                } else {
                    val body = fetchUploadsResp.body()?.string()
                    // If the body is not a JSON object with an integer subErrorCode, this line
                    // throws, and the exception still reaches onFailure through the outer catch.
                    val subErrorCode = JSONObject(body).getInt("subErrorCode")
                    // On 401 or sub-error 5006 the remote session is gone:
                    // delete all local files of that session and report it
                    if (fetchUploadsResp.code() == 401 || subErrorCode == 5006) {
                        deleteFiles()
                        throw RemoteSessionNotFound()
                    }
                    // Any other failure carries the raw response body as its message.
                    throw Exception(body)
                }
            } catch (ex: Exception) {
                Handler(Looper.getMainLooper()).post {
                    onFailure(ex)
                }
            }
        }
    }

    /**
     * Moves past the current prompt, then lets getPrompt search forward from there for a NEW
     * prompt, wrapping to the start.
     */
    fun next(): Prompt {
        curPromptIndex++
        return getPrompt()
    }

    /**
     * Returns the prompt at curPromptIndex whatever its state; only an out-of-range index triggers
     * the search for a NEW prompt.
     */
    fun current(): Prompt {
        return try {
            prompts[curPromptIndex]
        } catch (ex: IndexOutOfBoundsException) {
            getPrompt()
        }
    }

    /**
     * Checks prompts.size positions starting at curPromptIndex and wraps past the end; with 5
     * prompts and index 3 it checks 3, 4, 0, 1 and 2. The first NEW prompt found becomes current.
     * If none is NEW, it sets completed and throws SessionAlreadyCompleted.
     */
    private fun getPrompt(): Prompt {
        for (i in curPromptIndex until curPromptIndex + prompts.size) {
            val ix = if (i < prompts.size) i else i - prompts.size
            if (prompts[ix].state != NEW) {
                continue
            }
            curPromptIndex = ix
            return prompts[curPromptIndex]
        }

        completed = true
        throw SessionAlreadyCompleted()
    }

    /**
     * Matches each parsed prompt against the server's records and the files in sessionDir. A
     * prompt in uploaded becomes UPLOADED and joins the completed list. Otherwise, a prompt with a
     * local file becomes SUBMITTED and joins the remaining list, with its skip flag, chunk
     * progress and transcription restored. A prompt with neither keeps its state. Cleanup compares
     * paths as exact strings against each entry's absolute path, so stored file paths must be
     * absolute for their files to survive.
     */
    @Throws(IOException::class, JSONException::class)
    internal fun updatePrompts(
        uploaded: Set<Pair<Int, String>>,
        uploading: Map<Pair<Int, String>, JSONObject>,
        skippedPrompts: Set<Pair<Int, String>>
    ): Pair<List<Prompt>, List<Prompt>> {

        val completedPrompts = mutableListOf<Prompt>()
        val remainingPrompts = mutableListOf<Prompt>()

        val localFiles = HashSet<String>()

        for (prompt in prompts) {
            val id = Pair(prompt.promptNum, prompt.corpusCode)

            if (prompt is InstructionPrompt) {
                // The labelled while(true) runs once and only gives break an early exit; every
                // branch below has this shape.
                InstructionPrompt@ while (true) {
                    if (uploaded.contains(id)) {
                        prompt.state = UPLOADED
                        completedPrompts.add(prompt)
                        curPromptIndex += 1
                        break@InstructionPrompt
                    }

                    // Without a local file the state is left as parsed and curPromptIndex does not
                    // advance.
                    val localFile = File(prompt.file.filePath)
                    if (!localFile.exists()) {
                        break@InstructionPrompt
                    }

                    prompt.state = SUBMITTED
                    remainingPrompts.add(prompt)
                    curPromptIndex += 1
                    localFiles.add(prompt.file.filePath)

                    break@InstructionPrompt
                }

            } else if (prompt is AudioPrompt) {
                AudioPrompt@ while (true) {
                    val localFile = File(prompt.file.filePath)
                    if (uploaded.contains(id)) {
                        prompt.state = UPLOADED
                        // Only prompts the server lists as uploaded take the skipped flag from its
                        // skipped set.
                        if (skippedPrompts.contains(id)) {
                            prompt.file.skipped = true
                        }
                        completedPrompts.add(prompt)
                        curPromptIndex += 1
                        break@AudioPrompt
                    } else if (!localFile.exists()) {
                        break@AudioPrompt
                    } else {
                        prompt.state = SUBMITTED
                        // A zero-length local file is treated as skipped.
                        if (localFile.length() == 0L) {
                            prompt.file.skipped = true
                        }

                        // Chunk progress is restored only for prompts the server reports as
                        // uploading.
                        if (uploading.containsKey(id)) {
                            prompt.file.uploadedChunks = parseUploadedChunks(uploading[id])
                        }

                        remainingPrompts.add(prompt)
                        curPromptIndex += 1
                        localFiles.add(prompt.file.filePath)

                        // The transcription file is optional; its trimmed text becomes the
                        // transcription, a whitespace-only file gives null, and the file is kept
                        // from cleanup.
                        if (File(prompt.file.txPath).exists()) {
                            val tx = readContent(prompt.file.txPath)!!.trim()

                            prompt.file.transcription = if (tx.isEmpty()) null else tx
                            localFiles.add(prompt.file.txPath)
                        }
                    }
                    break@AudioPrompt
                }
            } else if (prompt is ImagePrompt) {
                // Image, video and text-input prompts follow the same steps as audio prompts.
                ImagePrompt@ while (true) {
                    val localFile = File(prompt.file.filePath)
                    if (uploaded.contains(id)) {
                        prompt.state = UPLOADED
                        if (skippedPrompts.contains(id)) {
                            prompt.file.skipped = true
                        }
                        completedPrompts.add(prompt)
                        curPromptIndex += 1
                        break@ImagePrompt
                    } else if (!localFile.exists()) {
                        break@ImagePrompt
                    } else {
                        prompt.state = SUBMITTED
                        if (localFile.length() == 0L) {
                            prompt.file.skipped = true
                        }

                        if (uploading.containsKey(id)) {
                            prompt.file.uploadedChunks = parseUploadedChunks(uploading[id])
                        }

                        remainingPrompts.add(prompt)
                        curPromptIndex += 1
                        localFiles.add(prompt.file.filePath)

                        if (File(prompt.file.txPath).exists()) {
                            val tx = readContent(prompt.file.txPath)!!.trim()

                            prompt.file.transcription = if (tx.isEmpty()) null else tx
                            localFiles.add(prompt.file.txPath)
                        }
                    }
                    break@ImagePrompt
                }
            } else if (prompt is VideoPrompt) {
                VideoPrompt@ while (true) {
                    val localFile = File(prompt.file.filePath)
                    if (uploaded.contains(id)) {
                        prompt.state = UPLOADED
                        if (skippedPrompts.contains(id)) {
                            prompt.file.skipped = true
                        }
                        completedPrompts.add(prompt)
                        curPromptIndex += 1
                        break@VideoPrompt
                    } else if (!localFile.exists()) {
                        break@VideoPrompt
                    } else {
                        prompt.state = SUBMITTED
                        if (localFile.length() == 0L) {
                            prompt.file.skipped = true
                        }

                        if (uploading.containsKey(id)) {
                            prompt.file.uploadedChunks = parseUploadedChunks(uploading[id])
                        }

                        remainingPrompts.add(prompt)
                        curPromptIndex += 1
                        localFiles.add(prompt.file.filePath)

                        if (File(prompt.file.txPath).exists()) {
                            val tx = readContent(prompt.file.txPath)!!.trim()

                            prompt.file.transcription = if (tx.isEmpty()) null else tx
                            localFiles.add(prompt.file.txPath)
                        }
                    }
                    break@VideoPrompt
                }
            } else if (prompt is TextInputPrompt) {
                TextInputPrompt@ while (true) {
                    val localFile = File(prompt.file.filePath)
                    if (uploaded.contains(id)) {
                        prompt.state = UPLOADED
                        if (skippedPrompts.contains(id)) {
                            prompt.file.skipped = true
                        }
                        completedPrompts.add(prompt)
                        curPromptIndex += 1
                        break@TextInputPrompt
                    } else if (!localFile.exists()) {
                        break@TextInputPrompt
                    } else {
                        prompt.state = SUBMITTED
                        if (localFile.length() == 0L) {
                            prompt.file.skipped = true
                        }

                        if (uploading.containsKey(id)) {
                            prompt.file.uploadedChunks = parseUploadedChunks(uploading[id])
                        }

                        remainingPrompts.add(prompt)
                        curPromptIndex += 1
                        localFiles.add(prompt.file.filePath)

                        if (File(prompt.file.txPath).exists()) {
                            val tx = readContent(prompt.file.txPath)!!.trim()

                            prompt.file.transcription = if (tx.isEmpty()) null else tx
                            localFiles.add(prompt.file.txPath)
                        }
                    }
                    break@TextInputPrompt
                }
            } else if (prompt is ConversationPrompt) {
                ConversationPrompt@ while (true) {
                    if (uploaded.contains(id)) {
                        prompt.state = UPLOADED
                        completedPrompts.add(prompt)
                        curPromptIndex += 1
                        break@ConversationPrompt
                    }

                    // Matches files named pin_promptNum_corpusCode_sequenceNum_speakerNum.wav.
                    // Group 1 is the sequenceNum and group 2 is the speakerNum; both must be decimal
                    // digits.
                    val audioFilePattern = "${prompt.pin}_${prompt.promptNum}_${prompt.corpusCode}_([0-9]+)_([0-9]+).wav$".toRegex()
                    // Because matches() needs the whole name, a .wav.staged name never matches the
                    // wav pattern, so the two lists stay apart.
                    val stagedPattern = "${prompt.pin}_${prompt.promptNum}_${prompt.corpusCode}_([0-9]+)_([0-9]+).wav.staged$".toRegex()

                    // listFiles is asserted non-null, so a missing destination directory fails
                    // init here; sortedBy is stable, so files that share a sequence number keep
                    // their listing order.
                    val audioFiles = File(prompt.destination).listFiles()!!
                        .filter { audioFilePattern.matches(it.name) }
                        .map { file ->
                            val groups = audioFilePattern.matchEntire(file.name)!!.groups

                            val sequenceNum = groups[1]!!.value.toInt()
                            val speakerNum = groups[2]!!.value.toInt()

                            Triple(sequenceNum, speakerNum, file.absolutePath)
                        }.sortedBy {
                            it.first
                        }

                    val stagedFiles = File(prompt.destination).listFiles()!!
                        .filter { stagedPattern.matches(it.name) }
                        .map { file ->
                            val groups = stagedPattern.matchEntire(file.name)!!.groups

                            val sequenceNum = groups[1]!!.value.toInt()
                            val speakerNum = groups[2]!!.value.toInt()

                            Triple(sequenceNum, speakerNum, file.absolutePath)
                        }.sortedBy {
                            it.first
                        }

                    // Finished wav files take precedence, and when any exist the staged files are
                    // ignored.
                    if (audioFiles.isNotEmpty()) {
                        // uploading[id] may be null, which makes prog empty so that no file gets
                        // progress.
                        val prog = parseUploadingConversation(uploading[id])

                        for ((sequenceNum, speakerNum, file) in audioFiles) {
                            val conversationFile = ConversationFile(
                                prompt.destination,
                                prompt.pin,
                                prompt.promptNum,
                                prompt.corpusCode,
                                sequenceNum,
                                speakerNum
                            )

                            // Upload progress is looked up by sequenceNum only. Files of the same
                            // sequenceNum share the same chunk count and uploaded flag.
                            prog[sequenceNum]?.let {
                                conversationFile.uploadedChunks = it.first
                                conversationFile.uploaded = it.second
                            }

                            // Files are appended to prompt.files; nothing here clears the list
                            // first.
                            prompt.files.add(conversationFile)
                        }

                        prompt.state = SUBMITTED
                        remainingPrompts.add(prompt)
                        curPromptIndex += 1

                        // localFiles receives the filePath that ConversationFile builds, not the
                        // matched path, so the two must agree for the wav files to survive
                        // cleanup.
                        for (file in prompt.files) {
                            localFiles.add(file.filePath)
                        }
                    } else if (stagedFiles.isNotEmpty()) {
                        for ((sequenceNum, speakerNum, file) in stagedFiles) {
                            val conversationFile = ConversationFile(
                                prompt.destination,
                                prompt.pin,
                                prompt.promptNum,
                                prompt.corpusCode,
                                sequenceNum,
                                speakerNum
                            )
                            conversationFile.duration = computeDuration(file)
                            prompt.files.add(conversationFile)
                        }

                        for (file in prompt.files) {
                            // stagedFilePath is kept because no finished wav exists for this
                            // prompt.
                            localFiles.add(file.stagedFilePath)
                        }
                    }
                    break@ConversationPrompt
                }
            } else {
                // Any other Prompt subclass aborts before cleanup, so no files are deleted.
                throw Exception("Unknown Prompt: ${prompt.type}")
            }
        }

        // Deletes files that are no longer present in the prompts above.
        // This includes files that were uploaded so that disk space can be reclaimed
        for (file in sessionDir.listFiles() ?: emptyArray()) {
            if (file.absolutePath in localFiles) {
                continue
            }
            file.delete()
        }

        return Pair(completedPrompts, remainingPrompts)
    }

    /**
     * Posts an abandon request built from the pin and project id held by User, then deletes local
     * files and posts callback to the main thread. On failure, deletion and callback are skipped,
     * and the exception is rethrown from a task posted to the main thread.
     */
    fun abandon(callback: () -> Unit) {
        doAsync {
            try {
                val url = "https://collect.example/amr/v6/pins/${User.pin}/abandon?projectID=${User.projectId}"

                val response = HttpClient.post(url)
                if (!response.isSuccessful) {
                    throw Exception(response.body()?.string())
                }
                // Local files are removed only after the server accepts the request.
                this@Session.deleteFiles()
                Handler(Looper.getMainLooper()).post {
                    callback()
                }
            } catch (ex: Exception) {
                Handler(Looper.getMainLooper()).post {
                    throw ex
                }
            }
        }
    }

    /**
     * The script directory is removed as well, so a later init on this session fails with
     * ScriptError.
     */
    fun deleteFiles() {
        deleteRecursive(sessionDir)
        deleteRecursive(scriptDir)
    }

    /**
     * Absolute path of the session directory, recomputed on each read.
     */
    val path: String
        get() = sessionDir.absolutePath
}
