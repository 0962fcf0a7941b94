/*
 * Uploads recorded prompts one at a time on a single worker thread and reports progress to an
 * UploadListener. The constructor seeds the set of uploaded keys from uploadedPrompts and queues
 * submittedPrompts; later prompts arrive through queuePrompt. The worker takes each prompt from
 * the blocking queue, waits, skips keys already uploaded, hands the prompt to the uploader for its
 * type and deletes its local files once that call returns. An UploadException sends the prompt to
 * the back of the queue and lengthens the wait; the loop ends when the set of uploaded keys
 * reaches totalPrompts. setListener must be called before start.
 */
package com.tornevan.handheldamrchina.uploader

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.models.prompts.AudioPrompt
import com.tornevan.handheldamrchina.models.prompts.ConversationPrompt
import com.tornevan.handheldamrchina.models.prompts.ImagePrompt
import com.tornevan.handheldamrchina.models.prompts.InstructionPrompt
import com.tornevan.handheldamrchina.models.prompts.Prompt
import com.tornevan.handheldamrchina.models.prompts.TextInputPrompt
import com.tornevan.handheldamrchina.models.prompts.VideoPrompt
import com.tornevan.handheldamrchina.uploader.promptuploaders.AudioUploader
import com.tornevan.handheldamrchina.uploader.promptuploaders.ConversationUploader
import com.tornevan.handheldamrchina.uploader.promptuploaders.ImageUploader
import com.tornevan.handheldamrchina.uploader.promptuploaders.InstructionUploader
import com.tornevan.handheldamrchina.uploader.promptuploaders.TextInputUploader
import com.tornevan.handheldamrchina.uploader.promptuploaders.VideoUploader
import com.tornevan.handheldamrchina.utilities.DeviceUtilities
import com.tornevan.handheldamrchina.utilities.deleteFile
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

/**
 * 2 MB written as 2097152 bytes.
 */
const val CHUNK_SIZE = 2097152 // In
// bytes
// (2097152 bytes = 2 MB)

val getPromptKey: (p: Prompt) -> String = {
    "${it.pin}_${it.promptNum}_${it.corpusCode}"
}

val getUploadUrl: (pin: String) -> String = {
    "https://uploads.example/amr/v6/pins/$it/files";
}

val getUploadChunkUrl: (pin: String) -> String = {
    "https://uploads.example/amr/v6/pins/$it/files/chunk";
}

/**
 * Gives null when there is no context.
 */
fun getDeviceInfo(context: Context?): String? {
    if (context != null) {
        return JSONObject(DeviceUtilities.getDeviceInfo(context)).toString()
    }
    return null
}

class UploadManager(context: Context?,
                    private val pin: String,
                    private val projectId: Int,
                    uploadedPrompts: List<Prompt>,
                    submittedPrompts: List<Prompt>,
                    totalPrompts: Int,
                    val totalWorkablePrompts: Int,
                    var numSubmittedWorkable: Int = 0) {


    /**
     * Keys in uploadedPrompts mark finished prompts; the loop runs until their count reaches
     * totalPrompts.
     */
    inner class UploadLoop(private val uploadedPrompts: HashSet<String>,
                           private val totalPrompts: Int): Runnable {

        private val worker = Thread(this)

        /**
         * Volatile, so getNumUploaded on another thread reads the worker's latest count.
         */
        @Volatile
        var totalUploaded = uploadedPrompts.size

        fun start() {
            worker.start()
        }

        fun stop() {
            worker.interrupt()
        }

        private var retryCounter = 0
        override fun run() {
            while (true) {
                try {
                    uploadLoop@ while (uploadedPrompts.size < totalPrompts) {
                        // take blocks until a prompt is queued; stop interrupts it, or the sleep
                        // that follows it.
                        val prompt = uploadQueue.take()
                        Thread.sleep(delay())

                        val promptId = getPromptKey(prompt)
                        if (uploadedPrompts.contains(promptId))
                            // A key that is already in the set is dropped without another upload.
                            continue

                        try {
                            listener.uploadStarted(prompt.promptNum, totalWorkablePrompts, numSubmittedWorkable)
                            Logger.i("Uploading Prompt: $prompt" )
                            upload(prompt)
                        } catch (ex: UploadException) {
                            // The failed prompt goes to the back of the queue, so other prompts
                            // may go first; the higher retryCounter makes the next wait longer.
                            uploadQueue.add(prompt)

                            retryCounter++
                            Logger.e("Unable to upload prompt: $prompt")
                            Logger.e(ex)
                            continue
                        }

                        // Only the first upload of a key counts. Non-skipped audio, image and
                        // video prompts and every conversation prompt add to numSubmittedWorkable;
                        // instruction and text input prompts do not.
                        if(!uploadedPrompts.contains(promptId)){
                            uploadedPrompts.add(promptId)
                            totalUploaded++

                            if(prompt is AudioPrompt && (prompt.file.skipped != true)) {
                                numSubmittedWorkable++
                            }else if (prompt is ImagePrompt && (prompt.file.skipped != true)) {
                                numSubmittedWorkable++
                            }else if (prompt is VideoPrompt && (prompt.file.skipped != true)) {
                                numSubmittedWorkable++
                            }else if (prompt is ConversationPrompt) {
                                numSubmittedWorkable++
                            }

                            listener.uploadSuccess(prompt.promptNum, totalWorkablePrompts, numSubmittedWorkable)
                        }

                        // A success resets the wait to 500 ms.
                        retryCounter = 0
                        listener.uploadComplete(prompt.promptNum, totalWorkablePrompts, numSubmittedWorkable)
                    }

                    // sessionComplete is posted to the main thread; the other listener calls run
                    // on this worker thread.
                    Handler(Looper.getMainLooper()).post {
                        listener.sessionComplete(pin, projectId, totalWorkablePrompts, numSubmittedWorkable)
                    }

                    return
                } catch (ex: InterruptedException){
                    Thread.currentThread().interrupt()
                    return
                }
            }
        }

        private fun upload(prompt: Prompt) {
            // Turns byte progress into a percentage: 512 of 2048 bytes gives 25; a total of 0
            // gives 0.
            val invokeUpload: (Long, Long) -> Unit = { current, total ->
                val sizeStr = DeviceUtilities.formatByteSize(current) + " / " + DeviceUtilities.formatByteSize(total)
                val percent = if (total > 0) (current * 100/total).toInt() else 0
                listener.uploadInProgress(prompt.promptNum, percent, sizeStr)
            }

            // Once the context has been garbage collected this is null, and the null is passed on
            // to the uploader.
            val context = contextRef.get()

            when(prompt) {
                is InstructionPrompt -> {
                    InstructionUploader.upload(context, prompt, invokeUpload)
                    // Files are deleted only after the upload returns without throwing, so a
                    // failed prompt keeps them for its retry.
                    deleteFile(prompt.file.filePath)
                }
                is AudioPrompt -> {
                    AudioUploader.upload(context, prompt, invokeUpload)
                    deleteFile(prompt.file.filePath)
                }
                is ImagePrompt -> {
                    ImageUploader.upload(context, prompt, invokeUpload)
                    deleteFile(prompt.file.filePath)
                }
                is VideoPrompt -> {
                    VideoUploader.upload(context, prompt, invokeUpload)
                    deleteFile(prompt.file.filePath)
                }
                is TextInputPrompt -> {
                    TextInputUploader.upload(context, prompt, invokeUpload)
                    deleteFile(prompt.file.filePath)
                }
                is ConversationPrompt -> {
                    ConversationUploader.upload(context, prompt, invokeUpload)
                    prompt.files.forEach { deleteFile(it.filePath) }
                }
                else -> {
                    throw Exception("WTF! Unknown prompt: $prompt")
                }
            }
        }
        /**
         * Backoff before each take: 500 ms with no failures, else 2^retryCounter seconds capped at
         * 30; one failure gives 2000 ms, three give 8000, five give 32, which is capped to 30000.
         */
        private fun delay(): Long {
            if(retryCounter <= 0){
                return 500
            }

            var delay = Math.pow(2.0, retryCounter.toDouble())

            //max 30 seconds
            if (delay > 30){
                delay = 30.0
            }

            return (delay.toLong() * 1000)
        }
    }

    /**
     * Progress callbacks for the worker. uploadSuccess fires only when a prompt is first counted,
     * while uploadComplete fires after every upload that does not throw.
     */
    interface UploadListener {
        fun uploadStarted(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int)
        fun uploadInProgress(promptNum: Int, progress: Int, progressSize: String)
        fun uploadComplete(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int)
        fun sessionComplete(pin: String, projectId: Int, totalPrompts: Int, uploadedPrompts: Int)
        fun uploadSuccess(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int)
    }

    /**
     * lateinit, so using it before setListener throws UninitializedPropertyAccessException on the
     * worker thread.
     */
    private lateinit var listener : UploadListener

    private val contextRef = WeakReference(context)
    private val uploadQueue = LinkedBlockingQueue<Prompt>()
    /**
     * Keys of prompts that were already uploaded, so those prompts are skipped if they come
     * through the queue.
     */
    private val uploadLoop = UploadLoop(HashSet(uploadedPrompts.map{ getPromptKey(it) }), totalPrompts)

    /**
     * Submitted prompts are queued at construction and are uploaded once start runs.
     */
    init {

        submittedPrompts.forEach {
            uploadQueue.add(it)
        }
    }

    /**
     * The queue has no capacity limit here, so add returns true.
     */
    fun queuePrompt(prompt: Prompt): Boolean {
        return uploadQueue.add(prompt)
    }

    fun getNumUploaded(): Int {
        return uploadLoop.totalUploaded
    }

    fun setListener(l: UploadListener) {
        listener = l
    }

    /**
     * Starts the worker thread; a Thread can only be started once, so one instance cannot be
     * started again.
     */
    fun start() {
        uploadLoop.start()
    }

    /**
     * Interrupts the worker, which stops at its next take or sleep.
     */
    fun stop() {
        uploadLoop.stop()
    }
}
