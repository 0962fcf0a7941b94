/*
 * Checks session start and resume in MainActivity, the instruction prompt, the skip limit and text
 * zoom, then the model code these rest on: parseScript, Settings.load, parseJson and Session.init.
 * The screen tests log in with PIN 100001 of the demo project, and the stub server says which
 * prompts are already uploaded. The tests of the rules copy a script folder from the stub server's
 * data into a temp dir, so each test can change or delete files in its own copy. Session.init
 * reports through callbacks, so those tests capture the result in a variable and poll it with
 * waitFor.
 */
package com.tornevan.handheldamrchina

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import com.tornevan.handheldamrchina.models.InvalidSettingsException
import com.tornevan.handheldamrchina.models.ScriptError
import com.tornevan.handheldamrchina.models.Session
import com.tornevan.handheldamrchina.models.SessionAlreadyCompleted
import com.tornevan.handheldamrchina.models.Settings
import com.tornevan.handheldamrchina.models.parseJson
import com.tornevan.handheldamrchina.models.parseScript
import com.tornevan.handheldamrchina.models.prompts.AudioPrompt
import com.tornevan.handheldamrchina.models.prompts.ConversationPrompt
import com.tornevan.handheldamrchina.models.prompts.Prompt
import com.tornevan.handheldamrchina.models.prompts.PromptState.NEW
import com.tornevan.handheldamrchina.models.prompts.PromptState.SUBMITTED
import com.tornevan.handheldamrchina.models.prompts.PromptState.UPLOADED
import com.tornevan.handheldamrchina.models.prompts.PromptType
import com.tornevan.handheldamrchina.models.prompts.VideoPrompt
import com.tornevan.handheldamrchina.ui.promptviews.AudioPromptView
import com.tornevan.handheldamrchina.ui.promptviews.InstructionPromptView
import com.tornevan.handheldamrchina.ui.promptviews.TextInputPromptView
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import java.io.File
import java.nio.file.Files

/** Jobs 6, 7, 14 and 18 (session start and resume, instruction prompt, skip limit, zoom) and the rules they rest on. */
class SessionTest : AppTestBase() {
    private val pin = "100001"

    /**
     * The latest dialog of any kind, cast to AlertDialog; the cast throws if it is of another
     * type.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    // ---- the jobs ----

    @Test
    fun sessionResumesAtFirstPromptNotUploadedWithItsTitle() {
        // With prompts 1 and 2 on the server, the session opens at prompt 3, ANSWER1, and the
        // title counts 1 done out of 5.
        serverHolds(1 to "INTRO", 2 to "READ1")
        val main = pinSession()
        val view = main.screen() as AudioPromptView
        assertEquals("ANSWER1", view.prompt.corpusCode)
        assertEquals("1 / 5", main.toolbarTitle())
        // The script's settings were read against their schema for the recorder.
        assertEquals(256, Settings.getSetting("mic_setup")!!.getInt("bit_rate"))
    }

    @Test
    fun instructionNextWritesItsFileAndSubmits() {
        val main = pinSession()
        assertTrue(main.screen() is InstructionPromptView)
        assertEquals("0 / 5", main.toolbarTitle())
        // The instruction's file sits in <pin>_<project name> under rootDir and is named
        // <pin>_<num>_<code>.instruction.
        val file = File(MainApplication.instance.rootDir, "${pin}_Demo/${pin}_1_INTRO.instruction")
        // The file is there at once; the upload service, which waits half a second first, drops it once sent.
        tap(main.findViewById(R.id.btn_next)) { assertTrue(file.exists()) }
        assertTrue(main.screen() is AudioPromptView)
        // Both the server's uploaded flag and the file's removal are awaited; the record's
        // prompttype is "instruction".
        waitFor { uploadInfo("1_INTRO")?.getProperty("uploaded") == "true" && !file.exists() }
        assertEquals("instruction", uploadInfo("1_INTRO")!!.getProperty("prompttype"))
    }

    @Test
    fun skipsPastServersNumskippableAreRefused() {
        val main = pinSession()
        // Next leaves the instruction, and then READ1 and ANSWER1 are each skipped and the skip
        // confirmed.
        tap(main.findViewById(R.id.btn_next))
        for (code in listOf("READ1", "ANSWER1")) {
            assertEquals(code, (main.screen() as AudioPromptView).prompt.corpusCode)
            tap(main.findViewById(R.id.btn_skip))
            clickAlert(DialogInterface.BUTTON_POSITIVE)
        }
        // The demo project allows two skips; the third is refused and the prompt stays.
        val form = main.screen() as TextInputPromptView
        tap(main.findViewById(R.id.btn_skip))
        clickAlert(DialogInterface.BUTTON_POSITIVE)
        // The third confirmed skip is refused: the "Skip limit reached" dialog is still showing,
        // and the very same form view object is on screen.
        assertEquals("Skip limit reached", shadowOf(dialog()).title)
        assertTrue(dialog().isShowing)
        assertTrue(main.screen() === form)
        // The two skips reach the server as skipped records, while the form gets no record at all.
        waitFor { uploadInfo("3_ANSWER1")?.getProperty("uploaded") == "true" }
        assertEquals("true", uploadInfo("2_READ1")!!.getProperty("skipped"))
        assertEquals("true", uploadInfo("3_ANSWER1")!!.getProperty("skipped"))
        assertNull(uploadInfo("4_FORM1"))
    }

    @Test
    fun zoomButtonsZoomPromptTextWithinBounds() {
        val main = pinSession()
        val web = main.screen()!!.view!!.findViewById<WebView>(R.id.web_view)
        val zoomIn = main.findViewById<View>(R.id.button_zoom_in)
        val zoomOut = main.findViewById<View>(R.id.button_zoom_out)
        tap(zoomIn)
        // One tap gives 105.
        assertEquals(105, web.settings.textZoom)
        var taps = 1
        while (zoomIn.isEnabled && taps < 100) { tap(zoomIn); taps++ }
        assertEquals(200, web.settings.textZoom)
        // The loop stops once zoom-in disables itself: 105 + 19 × 5 = 200, so 20 taps in all, and
        // the cap of 100 keeps the loop from running forever if the button never disables.
        assertEquals(20, taps)
        while (zoomOut.isEnabled && taps++ < 200) tap(zoomOut)
        // Zooming out stops at 50, thirty steps of 5 down from 200, after which zoom-in is enabled
        // again.
        assertEquals(50, web.settings.textZoom)
        assertTrue(zoomIn.isEnabled)
    }

    // ---- the rules ----

    private fun scriptDir(name: String) = Files.createTempDirectory("script").toFile().also {
        // copyRecursively copies the whole script folder, so a test can write to or delete from
        // its copy without touching the stub server's data.
        File(StubServer.DATA, "scripts/$name").copyRecursively(it)
    }

    @Test
    fun scriptParsersAndTheirChoice() {
        val out = Files.createTempDirectory("out").toString()
        // all_prompts has a script.csv with seven prompts numbered 1..7 in row order.
        val csv = parseScript(scriptDir("all_prompts"), pin, 1001, out)
        assertEquals(listOf(PromptType.INSTRUCTION, PromptType.AUDIO, PromptType.AUDIO, PromptType.TEXT_INPUT, PromptType.IMAGE,
                PromptType.VIDEO, PromptType.CONVERSATION), csv.map { it.type })
        assertEquals((1..7).toList(), csv.map { it.promptNum })
        assertEquals("FORM1", csv[3].corpusCode)
        // A form's content is the list of its fields, six for FORM1.
        assertEquals(6, (csv[3].content as List<*>).size)
        assertTrue(csv[2].skippable && csv[2].requiresTx && !csv[0].skippable)

        val xmlDir = scriptDir("read_aloud")
        // read_aloud has only Scripts/prompts.xml; its three prompts are all AudioPrompts, and
        // their content keeps its HTML markup.
        val xml = parseScript(xmlDir, pin, 2001, out)
        assertEquals(listOf("RA01", "RA02", "RA03"), xml.map { it.corpusCode })
        assertEquals(listOf(1, 2, 3), xml.map { it.promptNum })
        assertEquals(listOf(true, false, true), xml.map { it.skippable })
        assertTrue(xml.all { it is AudioPrompt } && (xml[0].content as String).contains("<b>good morning</b>"))

        // script.csv is taken before Scripts/prompts.xml.
        File(scriptDir("all_prompts"), "script.csv").copyTo(File(xmlDir, "script.csv"))
        assertEquals(7, parseScript(xmlDir, pin, 2001, out).size)

        // No script, or a row of an unknown type: ScriptError with the cause.
        val broken = Files.createTempDirectory("script").toFile()
        // The first pass writes nothing, so the cause's message must hold "not found"; the second
        // writes a header and a row of type song into the same folder, and the message must name
        // "song".
        for (content in listOf(null, "Type,Corpus Code,Attributes,Prompt,Inputs\nsong,S1,,<p>Sing</p>,\n")) {
            content?.let { File(broken, "script.csv").writeText(it) }
            try {
                parseScript(broken, pin, 1001, out)
                fail()
            } catch (e: ScriptError) {
                assertTrue(e.cause!!.message!!, e.cause!!.message!!.contains(if (content == null) "not found" else "song"))
            }
        }
    }

    @Test
    fun settingsAreCheckedAgainstTheirSchema() {
        val dir = scriptDir("all_prompts")
        val settings = File(dir, "settings.json")
        val schema = File(dir, "settings_schema.json")
        // settings.json is checked against settings_schema.json, and the bundled
        // settings_default.json is given as the third source.
        Settings.load(settings, schema, context.assets.open("settings_default.json"))
        assertEquals(30, Settings.getSetting("mic_recording")!!.getInt("max_duration"))
        assertEquals(listOf(16000, 44100), Settings.getSetting("mic_setup")!!.getList("sample_rate")!!.toList())

        // Three channels break the schema: refused, not loaded.
        settings.writeText(settings.readText().replace("\"channels\": 1", "\"channels\": 3").replace("30", "99"))
        try {
            Settings.load(settings, schema, context.assets.open("settings_default.json"))
            fail()
        } catch (e: InvalidSettingsException) {
        }
        assertEquals(30, Settings.getSetting("mic_recording")!!.getInt("max_duration"))

        // Without a schema the bundled defaults are used.
        Settings.settings.clear()
        schema.delete()
        Settings.load(settings, schema, context.assets.open("settings_default.json"))
        // Without the schema, sample_rate is [16000] alone, not the file's [16000, 44100].
        assertEquals(listOf(16000), Settings.getSetting("mic_setup")!!.getList("sample_rate")!!.toList())
        // A setting given as the JSON text of an object is that object.
        Settings.load(settings, schema, """{"mic_recording": "{\"max_duration\": 12}"}""".byteInputStream())
        assertEquals(12, Settings.getSetting("mic_recording")!!.getInt("max_duration"))
    }

    @Test
    fun parseJsonReadsUploadedSkippedUploadingAndTheSkipLimit() {
        // Uploaded pairs of number and code go to uploadedPrompts and the skipped ones also to
        // skippedPrompts; uploadingPrompts is keyed by pair whether a prompt has chunks or not;
        // numskippable becomes maxSkippable.
        val parsed = parseJson("""{"result": {"uploaded": [{"promptnum": 1, "corpuscode": "A", "skipped": false},
            {"promptnum": 2, "corpuscode": "B", "skipped": true}], "uploading": [{"promptnum": 3, "corpuscode": "C", "chunks": []},
            {"promptnum": 4, "corpuscode": "D", "chunks": ["2.chunk"]}], "numskippable": 3}}""")
        assertEquals(setOf(1 to "A", 2 to "B"), parsed.uploadedPrompts)
        assertEquals(setOf(2 to "B"), parsed.skippedPrompts)
        assertEquals(setOf(3 to "C", 4 to "D"), parsed.uploadingPrompts.keys)
        assertEquals(3, parsed.maxSkippable)

        // No skip allowed: 0 or less is null; no answer gives empty sets.
        for (n in listOf(0, -1))
            assertNull(parseJson("""{"result": {"uploaded": [], "uploading": [], "numskippable": $n}}""").maxSkippable)
        // Null input gives empty sets and no limit.
        assertTrue(parseJson(null).let { it.uploadedPrompts.isEmpty() && it.uploadingPrompts.isEmpty() && it.maxSkippable == null })
        try {
            // A result without the uploading array throws JSONException instead of giving an empty
            // set.
            parseJson("""{"result": {"uploaded": [], "numskippable": 1}}""")
            fail()
        } catch (e: JSONException) {
        }
    }

    @Test
    fun resumeRestoresUploadedSkippedAndHalfUploadedPrompts() {
        // On the server: prompts 1, 2 (skipped), 4 and 5 uploaded; prompt 3 has two of its chunks; of the conversation
        // (the last half uploaded prompt) sequence 1 is in and sequence 2 has one chunk.
        serverHolds(1 to "INTRO", 4 to "FORM1", 5 to "IMG1")
        serverHolds(2 to "READ1", extra = "uploaded=true\nskipped=true")
        serverHolds(3 to "ANSWER1", extra = "prompttype=recording")
        serverHolds(7 to "CONV1", extra = "prompttype=conversation\nseq.1=00")
        // Chunks are files in a chunks folder under the prompt's upload folder, and a conversation
        // has one folder per sequence, named seq<n>.
        listOf("3_ANSWER1/chunks/1.chunk", "3_ANSWER1/chunks/2.chunk", "7_CONV1/seq2/chunks/1.chunk").forEach {
            serverFile("pins/$pin/uploads/$it").apply { parentFile.mkdirs() }.writeText("x")
        }
        // On the device: prompt 3 recorded with its transcription, prompt 6 skipped, the conversation's two turns
        // (sequence 1 by speaker 2, sequence 2 by speaker 1), a leftover of the uploaded prompt 2 and a stray file.
        val root = Files.createTempDirectory("amr").toFile()
        val dir = File(root, "${pin}_Demo").apply { mkdirs() }
        // Device files are named <pin>_<num>_<code> with an extension, and a conversation turn
        // adds _<sequence>_<speaker>; stray.tmp alone has no PIN prefix.
        mapOf("3_ANSWER1.wav" to "RIFF", "3_ANSWER1.tx" to " yes \n", "6_VID1.mp4" to "", "7_CONV1_1_2.wav" to "RIFF",
                "7_CONV1_2_1.wav" to "RIFF", "2_READ1.wav" to "RIFF", "stray.tmp" to "x").forEach { (name, text) ->
            File(dir, if (name.startsWith("stray")) name else "${pin}_$name").writeText(text)
        }

        val session = Session(pin, 1001, "1", "Demo", scriptDir("all_prompts").path, root.path)
        var result: Pair<List<Prompt>, List<Prompt>>? = null
        // The first callback receives the completed and the remaining prompts; the second receives
        // an error, which is thrown here to fail the test.
        session.init({ _, completed, remaining -> result = completed to remaining }, { throw it })
        waitFor { result != null }

        val p = session.prompts
        // Completed are the uploaded prompts 1, 2, 4 and 5; remaining are 3, 6 and 7, although
        // each of them is submitted on the device.
        assertEquals(listOf(1, 2, 4, 5), result!!.first.map { it.promptNum })
        assertEquals(listOf(3, 6, 7), result!!.second.map { it.promptNum })
        // Prompts on the server are UPLOADED and prompts with device files only are SUBMITTED.
        assertEquals(listOf(UPLOADED, UPLOADED, SUBMITTED, UPLOADED, UPLOADED, SUBMITTED, SUBMITTED), p.map { it.state })
        val answer = p[2] as AudioPrompt
        assertEquals(setOf(1, 2), answer.file.uploadedChunks)
        // The transcription " yes \n" is read back trimmed, as "yes".
        assertEquals("yes", answer.file.transcription)
        assertTrue((p[1] as AudioPrompt).file.skipped && (p[5] as VideoPrompt).file.skipped && !answer.file.skipped)
        val turns = (p[6] as ConversationPrompt).files.map { Triple(it.sequenceNum, it.uploaded, it.uploadedChunks) }
        assertEquals(listOf(Triple(1, true, emptySet<Int>()), Triple(2, false, setOf(1))), turns)
        // The leftover of uploaded prompt 2 and the stray file are deleted, while the files of the
        // unfinished prompts stay.
        assertEquals(setOf("${pin}_3_ANSWER1.wav", "${pin}_3_ANSWER1.tx", "${pin}_6_VID1.mp4", "${pin}_7_CONV1_1_2.wav",
                "${pin}_7_CONV1_2_1.wav"), dir.list()!!.toSet())

        // Skips and submissions of the workable prompts; the skip limit from the server; nothing left to show.
        assertEquals(listOf(5, 3, 2, 2), session.stats.run { listOf(totalWorkablePrompts, numSubmitted, numSkipped, maxAllowableSkips) })
        try {
            // No prompt is left to show, so current() throws SessionAlreadyCompleted and completed
            // is true.
            session.current()
            fail()
        } catch (e: SessionAlreadyCompleted) {
            assertTrue(session.completed)
        }
        assertFalse(p.any { it.state == NEW })
    }

    @Test
    fun stagedConversationTurnsComeBackAlsoWithoutAKnownLength() {
        // The app stopped while a turn was staged, its recording without a length the platform can read.
        serverHolds(1 to "INTRO", 2 to "READ1", 3 to "ANSWER1", 4 to "FORM1", 5 to "IMG1", 6 to "VID1")
        val root = Files.createTempDirectory("amr").toFile()
        File(root, "${pin}_Demo/${pin}_7_CONV1_1_2.wav.staged").apply { parentFile.mkdirs() }.writeText("RIFF")
        val session = Session(pin, 1001, "1", "Demo", scriptDir("all_prompts").path, root.path)
        var result: Any? = null
        // Both callbacks write result, so an error ends the wait as well, and the assertion then
        // shows it as the message.
        session.init({ _, _, remaining -> result = remaining }, { result = it })
        waitFor { result != null }
        assertFalse(result.toString(), result is Throwable)
        val turns = (session.prompts[6] as ConversationPrompt).files
        // The staged turn comes back as sequence 1 by speaker 2, with a null duration.
        assertEquals(listOf(Triple(1, 2, null)), turns.map { Triple(it.sequenceNum, it.speakerNum, it.duration) })
    }
}
