/*
 * Tests uploading against the test server. It covers the UploadService run from a saved session,
 * the per-type uploaders with chunked and resumed transfers, UploadManager's retry and
 * LogUploader's batching. It also covers how HttpClient encodes form and multipart bodies. Shared
 * helpers keep the session's files in one folder per PIN, map each prompt to its file holders and
 * its uploader, and read the server's copy back by prompt folder. The chunk tests size each
 * prompt's first file at 2 * CHUNK_SIZE + 1500 bytes, so it splits into three chunks. Each test
 * first seeds the server or the app with a held chunk, a corrupt chunk or a wrong set of sent
 * chunks. A failing call must throw UploadException, and a second call must then finish the
 * upload.
 */
package com.tornevan.handheldamrchina

import android.app.NotificationManager
import com.sun.net.httpserver.HttpServer
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.tornevan.handheldamrchina.uploader.UploadService
import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.models.User
import com.tornevan.handheldamrchina.ui.ProjectFragment
import com.tornevan.handheldamrchina.ui.TaskFragment
import com.tornevan.handheldamrchina.ui.UploadCompleteViewFragment
import com.tornevan.handheldamrchina.models.parseScript
import com.tornevan.handheldamrchina.models.prompts.AudioPrompt
import com.tornevan.handheldamrchina.models.prompts.ConversationFile
import com.tornevan.handheldamrchina.models.prompts.ConversationPrompt
import com.tornevan.handheldamrchina.models.prompts.FileHolder
import com.tornevan.handheldamrchina.models.prompts.ImagePrompt
import com.tornevan.handheldamrchina.models.prompts.Prompt
import com.tornevan.handheldamrchina.models.prompts.TextInputPrompt
import com.tornevan.handheldamrchina.models.prompts.VideoPrompt
import com.tornevan.handheldamrchina.uploader.CHUNK_SIZE
import com.tornevan.handheldamrchina.uploader.LogUploader
import com.tornevan.handheldamrchina.uploader.UploadException
import com.tornevan.handheldamrchina.uploader.UploadManager
import com.tornevan.handheldamrchina.uploader.promptuploaders.AudioUploader
import com.tornevan.handheldamrchina.uploader.promptuploaders.ConversationUploader
import com.tornevan.handheldamrchina.uploader.promptuploaders.ImageUploader
import com.tornevan.handheldamrchina.uploader.promptuploaders.TextInputUploader
import com.tornevan.handheldamrchina.uploader.promptuploaders.VideoUploader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

class UploadTest : AppTestBase() {
    private val pin = "100001"
    /**
     * Created on each access, so a test can write into it before anything else has made it.
     */
    private val dir get() = File(context.filesDir, "AMR_DATA/${pin}_Demo").apply { mkdirs() }

    private fun uploads(path: String) = serverFile("pins/$pin/uploads/$path")
    /**
     * Lowercase hex MD5, two digits per byte. This is the form used for filehash and for the
     * hashes in a conversation's info.
     */
    private fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * Restores a demo session with every prompt submitted and nothing uploaded, then runs the
     * upload service by hand. Checks that each file reaches the server intact and the
     * transcription and log arrive, and that the session is closed. Then checks the final
     * notification and the completion screen, and that logging out returns to login.
     */
    @Test
    fun serviceUploadsSubmittedPromptsSendsLogAndClosesSession() {
        // A PIN login of demo project 1001 as LoginFragment leaves it; every prompt was recorded and submitted,
        // then the app was stopped before any upload.
        val resources = File(context.filesDir, "AMR_DATA/resources")
        File(StubServer.DATA, "scripts/all_prompts").copyRecursively(resources, overwrite = true)
        // No worker id and an empty project type make this a plain PIN login.
        User.removeWorkerId()
        User.projectType = ""
        User.login("demo@example.com", pin, "1001", "1", "Demo", resources.absolutePath, "en-US")
        // Each entry is prompt folder, then file name, then size. Prompt 3's file is two full
        // chunks plus 777 bytes, so it is sent in three. The intro's size of 0 gives an empty
        // file. Conversation prompt 7 has two turn files.
        val files = listOf("1_INTRO" to "1_INTRO.instruction" to 0, "2_READ1" to "2_READ1.wav" to 40_000,
                "3_ANSWER1" to "3_ANSWER1.wav" to 2 * CHUNK_SIZE + 777, "4_FORM1" to "4_FORM1.json" to 30,
                "5_IMG1" to "5_IMG1.jpg" to 3000, "6_VID1" to "6_VID1.mp4" to 9000,
                "7_CONV1" to "7_CONV1_1_1.wav" to 5000, "7_CONV1" to "7_CONV1_2_2.wav" to 6000)
                .map { (name, size) -> Triple(name.first, "${pin}_${name.second}", Random(size).nextBytes(size)) }
        files.forEach { (_, name, bytes) -> File(dir, name).writeBytes(bytes) }
        // Prompt 2's transcript, expected later as the transcription in its upload info.
        File(dir, "${pin}_2_READ1.tx").writeText("the weather is nice today")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.supportActionBar?.title == "Recording complete" }
        // Robolectric only records a started service, so onStartCommand is called by hand with
        // MainActivity's intent, flags 0 and start id 1.
        main.uploadService.onStartCommand(shadowOf(main.application).nextStartedService, 0, 1)
        assertEquals("Uploaded 0 / 5", shadowOf(main.uploadService).lastForegroundNotification.extras.getString("android.text"))
        val progress = main.findViewById<TextView>(R.id.overall_progress_text)
        val container = main.findViewById<View>(R.id.progress_container)
        // Waits with a limit of 60, since every file must reach the server first.
        waitFor(60) { main.supportActionBar?.title == "Upload complete" }
        assertEquals("5 / 5", progress.text.toString())
        assertEquals(View.INVISIBLE, container.visibility)

        files.forEach { (prompt, name, bytes) ->
            assertEquals("true", uploadInfo(prompt)!!["uploaded"])
            // The empty intro is checked only through its uploaded flag; it has no bytes to
            // compare.
            if (bytes.isNotEmpty()) assertArrayEquals(name, bytes, uploads("$prompt/$name").readBytes())
        }
        assertEquals("the weather is nice today", uploadInfo("2_READ1")!!["transcription"])
        val log = serverFile("pins/$pin/log.txt").readText()
        assertTrue(log.contains("SESSION_STARTED: Project 'Demo' with PIN '$pin'") && log.contains("Session complete."))
        assertTrue(serverFile("pins/$pin/closed").isFile)
        val nm = context.getSystemService(NotificationManager::class.java)
        assertEquals("All recordings have been uploaded.", shadowOf(nm).getNotification(3).extras.getString("android.text"))
        // The service has stopped itself once everything was uploaded.
        assertEquals(UploadService::class.java.name, shadowOf(main.application).nextStoppedService.component!!.className)

        assertEquals("5/5 prompts of Demo were uploaded for PIN $pin. Thank you!",
                main.findViewById<TextView>(R.id.uploadDoneMsg).text.toString())
        assertEquals("Exit", main.findViewById<Button>(R.id.uploadDoneCloseBtn).text.toString())
        val logout = main.findViewById<Button>(R.id.uploadDoneOkBtn)
        assertEquals("Log out", logout.text.toString())
        logout.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(User.isLoggedIn())
    }

    /**
     * For a worker, the completion screen's button reads Next task. It leads to the task list for
     * a static project and to the projects list for a dynamic one.
     */
    @Test
    fun uploadCompleteOffersWorkersTheNextTask() {
        val host = Robolectric.buildActivity(WorkerLoginActivity::class.java).setup().get()
        User.storeWorkerId("W100")
        for ((type, next) in listOf("static" to TaskFragment::class.java, "dynamic" to ProjectFragment::class.java)) {
            User.projectType = type
            host.supportFragmentManager.beginTransaction()
                    .replace(R.id.view_container, UploadCompleteViewFragment.newInstance(pin, 3001, "1", "Static", 2, 5)).commitNow()
            assertEquals("2/5 prompts of Static were uploaded for PIN $pin. Thank you! You can now complete another task.",
                    host.findViewById<TextView>(R.id.uploadDoneMsg).text.toString())
            val ok = host.findViewById<Button>(R.id.uploadDoneOkBtn)
            assertEquals("Next task", ok.text.toString())
            ok.performClick()
            // Runs the transaction the click queued, so the container holds the next screen.
            host.supportFragmentManager.executePendingTransactions()
            assertEquals(next, host.supportFragmentManager.findFragmentById(R.id.view_container)!!.javaClass)
        }
    }

    /** Demo project 1001's prompts 3 to 7 (audio, text input, image, video, conversation), each file [size] bytes. */
    private fun prompts(size: Int): List<Prompt> {
        // drop(2) leaves prompts 3 to 7. The conversation, fifth in that list, gets two turn
        // files, numbered 1 and 2.
        val prompts = parseScript(File(StubServer.DATA, "scripts/all_prompts"), pin, 1001, dir.absolutePath).drop(2)
        (prompts[4] as ConversationPrompt).files += listOf(1, 2).map { ConversationFile(dir.absolutePath, pin, 7, "CONV1", it, it) }
        // File i of a prompt has size - 1000 * i bytes, seeded with promptNum + i. At 2 *
        // CHUNK_SIZE + 1500, each first file is three chunks, and a conversation's second turn is
        // 1000 bytes shorter, with different content.
        prompts.forEach { p -> holders(p).forEachIndexed { i, f -> File(f.filePath).writeBytes(Random(p.promptNum + i).nextBytes(size - 1000 * i)) } }
        return prompts
    }

    /**
     * Any prompt that is not one of the four listed types is cast to ConversationPrompt; another
     * type would throw ClassCastException.
     */
    private fun holders(p: Prompt): List<FileHolder> = when (p) {
        is AudioPrompt -> listOf(p.file)
        is TextInputPrompt -> listOf(p.file)
        is ImagePrompt -> listOf(p.file)
        is VideoPrompt -> listOf(p.file)
        else -> (p as ConversationPrompt).files
    }

    /** The server's folder of chunks of a prompt's (first) file. */
    private fun chunks(p: Prompt) = uploads("${p.promptNum}_${p.corpusCode}" + (if (p is ConversationPrompt) "/seq1" else "") + "/chunks")

    /**
     * Calls the uploader for the prompt's type. The progress callback does nothing unless one is
     * given.
     */
    private fun upload(p: Prompt, progress: (Long, Long) -> Unit = { _, _ -> }) = when (p) {
        is AudioPrompt -> AudioUploader.upload(context, p, progress)
        is TextInputPrompt -> TextInputUploader.upload(context, p, progress)
        is ImagePrompt -> ImageUploader.upload(context, p, progress)
        is VideoPrompt -> VideoUploader.upload(context, p, progress)
        else -> ConversationUploader.upload(context, p as ConversationPrompt, progress)
    }

    /**
     * The server's info must mark the prompt uploaded. Each local file must match, byte for byte,
     * the file of the same name in the prompt's server folder. The corpus code in the message
     * names the prompt that failed.
     */
    private fun assertWhole(p: Prompt) {
        assertEquals(p.corpusCode, "true", uploadInfo("${p.promptNum}_${p.corpusCode}")!!["uploaded"])
        holders(p).forEach { f ->
            assertArrayEquals(f.filePath, File(f.filePath).readBytes(), uploads("${p.promptNum}_${p.corpusCode}/${File(f.filePath).name}").readBytes())
        }
    }

    /**
     * Each progress report records the held chunk's timestamp. All of them must still be the
     * seeded 1_000_000, which shows chunk 2 was not sent again while 1 and 3 went.
     */
    @Test
    fun filesOver2MiBGoInChunksAndResumeSendsOnlyMissingChunks() {
        // Each prompt's (first) file has 3 chunks; the server kept chunk 2 of an earlier upload.
        for (p in prompts(2 * CHUNK_SIZE + 1500)) {
            val file = holders(p)[0]
            val held = File(chunks(p), "2.chunk").apply { parentFile.mkdirs() }
            // Chunks are numbered from 1, so chunk 2 is the slice from CHUNK_SIZE to 2 *
            // CHUNK_SIZE.
            held.writeBytes(File(file.filePath).readBytes().copyOfRange(CHUNK_SIZE, 2 * CHUNK_SIZE))
            held.setLastModified(1_000_000)
            // Tells the uploader the server already has chunk 2.
            file.uploadedChunks = setOf(2)
            val heldWhileSending = mutableListOf<Long>()
            upload(p) { _, _ -> if (held.exists()) heldWhileSending += held.lastModified() }
            assertTrue(p.corpusCode, heldWhileSending.isNotEmpty() && heldWhileSending.all { it == 1_000_000L })
            assertWhole(p)
        }
    }

    @Test
    fun chunkHashMismatchResetsChunksAndRetrySendsAllAgain() {
        // The chunk the server kept is corrupt: the joined file fails its hash (400, 5002) and the server drops it.
        for (p in prompts(2 * CHUNK_SIZE + 1500)) {
            val file = holders(p)[0]
            // A zero-filled chunk, so its bytes differ from the file's second slice.
            File(chunks(p), "2.chunk").apply { parentFile.mkdirs() }.writeBytes(ByteArray(CHUNK_SIZE))
            file.uploadedChunks = setOf(2)
            val error = try { upload(p); null } catch (e: UploadException) { e }
            assertTrue(p.corpusCode, error!!.message!!.contains("5002"))
            // The error clears the chunks counted as sent and sets resetChunk, so the next call
            // sends all three.
            assertTrue(file.uploadedChunks.isEmpty() && file.resetChunk)
            upload(p)
            // A full upload clears resetChunk.
            assertFalse(file.resetChunk)
            assertWhole(p)
        }
    }

    @Test
    fun lastChunkWithoutTheFileJoinedIsAnErrorAndTheRetrySendsWhatTheServerLacks() {
        // The app counts chunk 1 as sent, but the server does not hold it: its answer to the last chunk lists 2 and 3.
        for (p in prompts(2 * CHUNK_SIZE + 1500)) {
            val file = holders(p)[0]
            // The app claims chunk 1, which the server does not hold.
            file.uploadedChunks = setOf(1)
            val error = try { upload(p); null } catch (e: UploadException) { e }
            // The server's list replaces the app's set, so the retry sends only chunk 1.
            assertTrue(p.corpusCode, error != null && file.uploadedChunks == setOf(2, 3))
            upload(p)
            assertWhole(p)
        }
    }

    /** In place of the stand-in: a server that answers every request with [code] and [body]. */
    private fun answering(code: Int, body: String) = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            ex.requestBody.readBytes()
            // With a length of -1, HttpServer sends no body, which is what the empty-body case
            // needs.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
        // Port 0 let the system choose a free port. The app is pointed at that port through the
        // amr.server property.
        System.setProperty("amr.server", "http://127.0.0.1:${address.port}")
    }

    /**
     * For each prompt, three servers answer in turn: a 502 with an HTML page, a 502 with no body,
     * and a 200 listing held chunks by file name. Each of them makes the upload throw. Afterwards
     * the set of sent chunks is {1, 3}, taken from the names in the 200's list.
     */
    @Test
    fun chunkAnswersOfAGatewayOrNamingChunkFilesAreRead() {
        for (p in prompts(2 * CHUNK_SIZE + 1500)) {
            val file = holders(p)[0]
            // A gateway's error page, or no body at all: an upload error, which is retried. A server that lists the
            // chunks it holds as the app names its chunk files: read, and the file not yet joined is an upload error.
            val name = File(file.filePath).name
            for ((code, body) in listOf(502 to "<html>Bad gateway</html>", 502 to "",
                    200 to """{"subErrorCode": 5000, "result": {"completed": false, "uploaded": ["$name.1.chunk", "$name.3.chunk"]}}""")) {
                val server = answering(code, body)
                // finally stops each server even when the upload threw, so the next one starts
                // clean.
                val error = try { upload(p); null } catch (e: UploadException) { e } finally { server.stop(0) }
                assertTrue(p.corpusCode, error != null)
            }
            assertEquals(setOf(1, 3), file.uploadedChunks)
        }
    }

    /**
     * Turn 1 is rewritten while the server's info still holds older hashes for the conversation
     * and for its first sequence. The upload fails with 5015 and resets the conversation and both
     * turns. The retry then sends everything.
     */
    @Test
    fun changedConversationIsResetAndSentWhole() {
        // The server holds turn 1 of the conversation as it was before turn 1 was recorded again (5015).
        val convo = prompts(CHUNK_SIZE + 1500)[4] as ConversationPrompt
        val (turn1, turn2) = convo.files
        File(turn1.filePath).writeBytes(Random(0).nextBytes(4000))
        // Both stored hashes are the MD5 of the same fixed text, so neither matches the new
        // recording.
        val stored = Properties().apply { putAll(mapOf("prompttype" to "conversation", "convohash" to md5("old".toByteArray()),
                "sequencecount" to "2", "seq.1" to md5("old".toByteArray()))) }
        uploads("7_CONV1/info.properties").apply { parentFile.mkdirs() }.writer().use { stored.store(it, null) }
        // The app counts turn 1 as already sent.
        turn1.uploaded = true
        val error = try { upload(convo); null } catch (e: UploadException) { e }
        assertTrue(error!!.message!!.contains("5015"))
        assertTrue(convo.resetUpload && !turn1.uploaded && !turn2.uploaded)
        upload(convo)
        assertFalse(convo.resetUpload)
        assertWhole(convo)
    }

    @Test
    fun failedUploadIsQueuedAgainAndRetried() {
        // The script's first two prompts: the intro and the audio prompt.
        val (intro, read) = parseScript(File(StubServer.DATA, "scripts/all_prompts"), pin, 1001, dir.absolutePath)
        File((read as AudioPrompt).file.filePath).writeBytes(Random(1).nextBytes(5000))
        // The server does not know the session at first (401, 5006); it knows it again at the second attempt.
        val pinState = serverFile("pins/$pin.properties")
        // The PIN's state is saved, then deleted, so the server rejects the first attempt.
        val saved = pinState.readBytes()
        pinState.delete()
        val events = CopyOnWriteArrayList<String>()
        val manager = UploadManager(context, pin, 1001, listOf(intro), listOf(read), 2, 5)
        manager.setListener(object : UploadManager.UploadListener {
            override fun uploadStarted(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) {
                // The count is taken before the event is added: the first start sees 0, and the
                // second sees 1 and restores the state. So only the retry can succeed.
                if (events.count { it.startsWith("started") } == 1) pinState.writeBytes(saved)
                events += "started $promptNum"
            }
            override fun uploadInProgress(promptNum: Int, progress: Int, progressSize: String) {}
            override fun uploadComplete(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) { events += "complete $promptNum" }
            override fun uploadSuccess(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) { events += "success $promptNum $uploadedPrompts/$totalPrompts" }
            override fun sessionComplete(pin: String, projectId: Int, totalPrompts: Int, uploadedPrompts: Int) { events += "session $uploadedPrompts/$totalPrompts" }
        })
        manager.queuePrompt(intro)
        manager.start()
        waitFor { events.lastOrNull()?.startsWith("session") == true }
        // Prompt 2 starts twice, then succeeds as 1 of 5. The session ends with only that prompt
        // counted, and no event names the intro.
        assertEquals(listOf("started 2", "started 2", "success 2 1/5", "complete 2", "session 1/5"), events)
        assertTrue(uploads("2_READ1/${pin}_2_READ1.wav").isFile)
        assertFalse(uploads("1_INTRO").exists())
        // The local recording is deleted once the server has it.
        assertFalse(File(read.file.filePath).exists())
    }

    @Test
    fun logBatchesArePostedInOrderAndKeptWhileThePostFails() {
        val logFile = File(dir, "Log_$pin.txt")
        // Lines added here also go to logFile, which must match the server's copy.
        val logs = LogUploader(pin, 1001, logFile.path)
        val serverLog = serverFile("pins/$pin/log.txt")
        // The timer posts what is queued when started; then a full batch (50 lines) is posted at once.
        logs.addLog("first")
        logs.start()
        waitFor { serverLog.isFile }
        repeat(50) { logs.addLog("line $it") }
        waitFor { serverLog.readText().contains("line 49") }
        // Lines arrive in the order added, each ending in a newline, with none lost between the
        // timer's post and the full batch.
        assertEquals("first\n" + (0..49).joinToString("") { "line $it\n" }, serverLog.readText())
        assertEquals(serverLog.readText(), logFile.readText())
        // With the timer stopped, only the explicit sendPendingLogs calls post from here on.
        logs.stop()
        // While the server does not know the session the batch is kept, and sent before any newer line.
        val pinState = serverFile("pins/$pin.properties")
        val saved = pinState.readBytes()
        pinState.delete()
        var sent = 0
        logs.addLog("kept")
        // The callback runs after the attempt even though the post fails; "kept" stays queued.
        logs.sendPendingLogs { sent++ }
        waitFor { sent == 1 }
        pinState.writeBytes(saved)
        logs.addLog("newer")
        logs.sendPendingLogs { sent++ }
        waitFor { sent == 2 }
        // The end of the server log must read kept, then newer, once each.
        logs.sendPendingLogs { sent++ }
        waitFor { sent == 3 }
        assertTrue(serverLog.readText().endsWith("line 49\nkept\nnewer\n"))
        assertEquals(serverLog.readText(), logFile.readText())
    }

    @Test
    fun httpClientSendsFormAndMultipartBodies() {
        // Form: every value as text, encoded.
        HttpClient.post("https://collect.example/amr/v6/pins/$pin/feedback", listOf("projectID" to 1001),
                listOf("name" to "Li", "email" to "li@example.com", "content" to "a&b=c ü + 5", "app_version" to 12)).close()
        // Values arrive as text: 12 becomes "12", and the characters that need encoding come
        // through unchanged.
        val feedback = props(serverFile("feedback/1.properties"))
        assertEquals(listOf("a&b=c ü + 5", "12", "1001"), listOf(feedback["content"], feedback["app_version"], feedback["projectID"]))
        // Multipart once a value is a File: strings, numbers and the file's bytes.
        val wav = File(dir, "take.wav").apply { writeBytes(Random(9).nextBytes(3000)) }
        // A File among the values makes the body multipart. The number 5 for transcription arrives
        // as the text "5".
        HttpClient.post("https://uploads.example/amr/v6/pins/$pin/files", listOf("projectID" to "1001"),
                listOf("promptnum" to "2", "corpuscode" to "READ1", "prompttype" to "audio", "transcription" to 5,
                        "filehash" to md5(wav.readBytes()), "file" to wav)).use { assertEquals(200, it.code()) }
        assertArrayEquals(wav.readBytes(), uploads("2_READ1/take.wav").readBytes())
        assertEquals("5", uploadInfo("2_READ1")!!["transcription"])
        assertEquals("audio", uploadInfo("2_READ1")!!["prompttype"])
    }
}
