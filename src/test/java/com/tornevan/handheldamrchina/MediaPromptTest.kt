/*
 * Drives the demo session's form, image and video prompts through MainActivity and checks what
 * reaches the stub server, then checks TextInputParser and TextInputPrompt directly. Each screen
 * test first calls openPrompt, which marks the script's first prompts as uploaded so that the
 * session resumes at the prompt under test. It then works that prompt's buttons and answers the
 * camera or gallery intent through the shadow activity, and waits until the next prompt's view is
 * on screen. After that, uploaded waits until the local file is gone and reads the server's record
 * of the prompt, and serverFile gives the stored answers or media for a byte-for-byte comparison.
 */
package com.tornevan.handheldamrchina

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.ImageView
import com.tornevan.handheldamrchina.models.CharLengthGreaterThanMaxException
import com.tornevan.handheldamrchina.models.CharLengthLessThanMinException
import com.tornevan.handheldamrchina.models.FloatGreaterThanMaxException
import com.tornevan.handheldamrchina.models.FloatLessThanMinException
import com.tornevan.handheldamrchina.models.InputEmptyException
import com.tornevan.handheldamrchina.models.IntGreaterThanMaxException
import com.tornevan.handheldamrchina.models.IntLessThanMinException
import com.tornevan.handheldamrchina.models.InvalidFormatException
import com.tornevan.handheldamrchina.models.TextInputParser
import com.tornevan.handheldamrchina.models.prompts.FileHolder
import com.tornevan.handheldamrchina.models.prompts.ImagePrompt
import com.tornevan.handheldamrchina.models.prompts.TextInputPrompt
import com.tornevan.handheldamrchina.models.prompts.VideoPrompt
import com.tornevan.handheldamrchina.ui.promptviews.ImagePromptView
import com.tornevan.handheldamrchina.ui.promptviews.PromptView
import com.tornevan.handheldamrchina.ui.promptviews.TextInputPromptView
import com.tornevan.handheldamrchina.ui.promptviews.VideoPromptView
import com.tornevan.handheldamrchina.ui.promptviews.conversationprompt.ConversationalPromptView
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList

class MediaPromptTest : AppTestBase() {
    /**
     * Corpus codes of the script's first six prompts, in order; openPrompt pairs the first n of
     * them with prompt numbers 1..n, so openPrompt(3) marks INTRO, READ1 and ANSWER1 as uploaded
     * and the session lands on FORM1, prompt 4.
     */
    private val codes = listOf("INTRO", "READ1", "ANSWER1", "FORM1", "IMG1", "VID1")

    /** PIN login of demo project 1001; the server already holds the first [done] prompts of script all_prompts, so
     *  MainActivity resumes the session at the next one. */
    private fun openPrompt(done: Int): Pair<MainActivity, PromptView> {
        // mapIndexed turns the 0-based index into the 1-based prompt number, and the spread passes
        // the pairs as varargs.
        serverHolds(*codes.take(done).mapIndexed { i, code -> i + 1 to code }.toTypedArray())
        val main = pinSession()
        // The current screen must be a PromptView; the cast throws if the session resumed on
        // anything else.
        return main to main.screen() as PromptView
    }

    /** The server's record of a prompt, once the upload service has sent [file] (and so deleted it). */
    private fun uploaded(prompt: String, file: FileHolder): Properties {
        // Waiting on the file's removal ties the check to the upload's end instead of a fixed
        // delay; the !! fails on a missing record, and the assertion fails on a record whose
        // uploaded flag isn't "true".
        waitFor { !File(file.filePath).exists() }
        return uploadInfo(prompt)!!.also { assertEquals("true", it["uploaded"]) }
    }

    /**
     * A 40 by 30 JPEG of one color at quality 90; the image test later checks the thumbnail's
     * 40-pixel width and compares these exact bytes with the server's copy.
     */
    private fun jpeg(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** The camera app the prompt starts writes [bytes] to the file it was given, and returns OK. */
    private fun camera(main: MainActivity, action: String, bytes: ByteArray) {
        // Takes the intent the prompt started for a result, checks its action and reads its
        // EXTRA_OUTPUT Uri, then writes the bytes through the content resolver to that Uri before
        // the OK result is delivered.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        val uri = started.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        // The result's data is null, so the prompt has to find the media at the Uri it handed out,
        // not in the returned intent.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun textInputFormShowsItsErrorsThenSubmits() {
        // Three prompts are done, so the form FORM1, prompt 4, is on screen.
        val (main, view) = openPrompt(3)
        view as TextInputPromptView
        val prompt = main.prompt as TextInputPrompt
        val root = view.view!!
        val web = shadowOf(view.webView)
        // The form is a page given to loadDataWithBaseURL; it must hold six fields field_1 to
        // field_6, the bold age label, a Cantonese dropdown option and a reference to the bundled
        // text_input.js.
        val page = web.lastLoadDataWithBaseURL.data
        assertTrue(page, (1..6).all { "id='field_$it'" in page } && "<b>Your age</b>" in page && "<option value='Cantonese'>" in page)
        assertTrue("file:///android_asset/text_input.js" in page)
        // The bridge object the page calls under the name Android; the test calls it directly in
        // place of the page's script.
        val android = web.getJavascriptInterface("Android") as TextInputPromptView.WebAppInterface

        // Submit asks the page for its fields; text_input.js answers through Android.sendData.
        tap(root.findViewById(R.id.btn_submit))
        // Submit only asks the page for its data, so the button stays disabled until the reply
        // comes in, which the test plays below.
        assertEquals("javascript:sendData(true)", web.lastLoadedUrl)
        assertFalse(root.findViewById<View>(R.id.btn_submit).isEnabled)
        // Six values, one per field in field order: "A" is shorter than 2 characters, "500" is
        // over 120, "abc" is no number, "12" fails the postcode pattern, and "false" and
        // "Mandarin" pass.
        android.sendData("""["A","500","abc","12","false","Mandarin"]""", "true")
        idle()
        val url = web.lastLoadedUrl
        // The errors come back as a JSON array wrapped in a displayErrors call; removing the
        // prefix and suffix leaves the array to parse.
        assertTrue(url, url.startsWith("javascript:displayErrors('") && url.endsWith("')"))
        val errors = JSONArray(url.removePrefix("javascript:displayErrors('").removeSuffix("')"))
        // Indexes are 0-based and only the four failing fields appear; the postcode's error adds
        // its example 100000, while the height's doesn't.
        assertEquals(listOf(0 to "Enter at least 2 characters.", 1 to "Enter a number no greater than 120.",
                2 to "Invalid format.", 3 to "Invalid format. Example: 100000"),
                (0 until errors.length()).map { errors.getJSONObject(it).let { e -> e.getInt("index") to e.getString("error") } })
        // Once the errors are shown the button is enabled again, so the user can correct the
        // fields and resubmit.
        assertTrue(root.findViewById<View>(R.id.btn_submit).isEnabled)

        // Settings from the drawer and back: the page is made again with what was typed, a text area's between its tags.
        main.toSettingsAndBack()
        // The web view is looked up again because the view was rebuilt; field 1 is a text area and
        // field 2 an input, and both still hold the rejected values.
        val again = shadowOf(view.webView).lastLoadDataWithBaseURL.data
        assertTrue(again, "name='field_1'>A</textarea>" in again && "value='500'" in again)

        // Button and bridge are taken from the rebuilt view instead of being reused from before.
        tap(view.view!!.findViewById(R.id.btn_submit))
        (shadowOf(view.webView).getJavascriptInterface("Android") as TextInputPromptView.WebAppInterface)
                .sendData("""["Li Wei","30","1.75","100081","true","Cantonese"]""", "true")
        // Valid values in every field move the session on to the image prompt.
        waitFor { main.screen() is ImagePromptView }
        // A form's record on the server has the prompttype "input".
        assertEquals("input", uploaded("4_FORM1", prompt.file)["prompttype"])
        // The answers are stored as a JSON array under pins/<pin>/uploads/<num>_<code>/, one
        // object per field in field order, with its label under desc and the entered text under
        // value, the boolean included as "true".
        val answers = JSONArray(serverFile("pins/100001/uploads/4_FORM1/100001_4_FORM1.json").readText())
        assertEquals(listOf("Your name" to "Li Wei", "Your age" to "30", "Your height in metres" to "1.75",
                "Postcode" to "100081", "Native speaker" to "true", "Dialect" to "Cantonese"),
                (0 until answers.length()).map { answers.getJSONObject(it).let { a -> a.getString("desc") to a.getString("value") } })
    }

    @Test
    fun imageTakenShowsThumbnailAndSubmits() {
        // Four prompts are done, so IMG1, prompt 5, is shown.
        val (main, view) = openPrompt(4)
        view as ImagePromptView
        val prompt = main.prompt as ImagePrompt
        val root = view.view!!
        // Submit stays hidden until there is a picture.
        assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.btn_submit).visibility)
        tap(root.findViewById(R.id.btn_capture))
        val picture = jpeg(0xffff0000.toInt())
        // The capture must use ACTION_IMAGE_CAPTURE.
        camera(main, MediaStore.ACTION_IMAGE_CAPTURE, picture)
        val thumbnail = root.findViewById<ImageView>(R.id.iv_thumbnail)
        waitFor { thumbnail.visibility == View.VISIBLE }
        // The thumbnail keeps the 40-pixel width of the picture.
        assertEquals(40, thumbnail.drawable.intrinsicWidth)
        tap(root.findViewById(R.id.btn_submit))
        // Submitting moves the session on to VID1.
        waitFor { main.screen() is VideoPromptView }
        assertEquals("image", uploaded("5_IMG1", prompt.file)["prompttype"])
        // The server's jpg must equal the bytes the camera wrote, so any re-encoding on the way
        // would fail this.
        assertArrayEquals(picture, serverFile("pins/100001/uploads/5_IMG1/100001_5_IMG1.jpg").readBytes())
    }

    @Test
    fun videoRecordedShowsThumbnailAndSubmits() {
        // Five prompts are done, so VID1, prompt 6, is shown.
        val (main, view) = openPrompt(5)
        view as VideoPromptView
        val root = view.view!!
        val prompt = main.prompt as VideoPrompt
        tap(root.findViewById(R.id.btn_record))
        // The frame the platform's thumbnail maker reads from the recorded file.
        val source = DataSource.toDataSource(prompt.file.tmpPath)
        // Width, height and a duration of 2000 ms are registered under the prompt's tmpPath, and a
        // 64 by 48 frame at 1,000,000 microseconds, one second in.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addFrame(source, 1_000_000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        // 5000 bytes counting 0..255 and wrapping back to 0, so a truncated or reordered upload
        // would not match.
        val video = ByteArray(5000) { it.toByte() }
        camera(main, MediaStore.ACTION_VIDEO_CAPTURE, video)
        val thumbnail = root.findViewById<ImageView>(R.id.iv_thumbnail)
        waitFor { thumbnail.visibility == View.VISIBLE }
        // A width of 64 shows that the thumbnail came from the registered frame.
        assertEquals(64, thumbnail.drawable.intrinsicWidth)
        tap(root.findViewById(R.id.btn_submit))
        // After the video comes the conversation prompt, the seventh.
        waitFor { main.screen() is ConversationalPromptView }
        assertEquals("video", uploaded("6_VID1", prompt.file)["prompttype"])
        // The stored .mp4 must match the recorded bytes exactly.
        assertArrayEquals(video, serverFile("pins/100001/uploads/6_VID1/100001_6_VID1.mp4").readBytes())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: what is no picture gives no bitmap
    fun mediaThatCannotBeDecodedLeaveTheThumbnailEmpty() {
        // A crash of the app: an exception that no thread catches, the thumbnail tasks' among them.
        val crashes = CopyOnWriteArrayList<Throwable>()
        // The previous handler is kept, to be put back once both media have been tried.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Every uncaught exception from any thread is collected in the list instead of ending the
        // run, and the last assertion expects the list to be empty.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // A picked file that is no picture.
        val (main, view) = openPrompt(4)
        tap(view.view!!.findViewById(R.id.btn_gallery))
        val started = shadowOf(main).nextStartedActivityForResult
        // A text file in cacheDir, shared through the app's FileProvider under the authority
        // packageName + ".fileprovider", the same way as in the gallery test below.
        val picked = File(context.cacheDir, "notes.txt").apply { writeText("no picture") }
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                Intent().setData(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", picked)))
        val thumbnail = view.view!!.findViewById<ImageView>(R.id.iv_thumbnail)
        // There is no state to wait for, so the looper runs 25 times with 20 ms sleeps, about half
        // a second, giving the thumbnail work time to finish or fail.
        repeat(25) { idle(); Thread.sleep(20) }
        // A file that is no picture leaves the thumbnail without a drawable.
        assertEquals(null, thumbnail.drawable)
        // A video of which the platform reads no frame.
        tap(view.view!!.findViewById(R.id.btn_skip))
        // Confirming the skip dialog moves the session on to VID1.
        clickAlert(AlertDialog.BUTTON_POSITIVE)
        waitFor { main.screen() is VideoPromptView }
        val root = main.screen()!!.view!!
        tap(root.findViewById(R.id.btn_record))
        // 5000 zero bytes with no registered metadata, so no frame can be read from them.
        camera(main, MediaStore.ACTION_VIDEO_CAPTURE, ByteArray(5000))
        repeat(25) { idle(); Thread.sleep(20) }
        assertEquals(null, root.findViewById<ImageView>(R.id.iv_thumbnail).drawable)
        // Submit is still offered even without a thumbnail.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.btn_submit).visibility)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // An exception caught by the handler, whether from a thumbnail task or from any other
        // thread, fails the test here.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun pickedPictureComesBackAfterSettingsAndIsSkipped() {
        val (main, view) = openPrompt(4)
        val prompt = main.prompt as ImagePrompt
        tap(view.view!!.findViewById(R.id.btn_gallery))
        val started = shadowOf(main).nextStartedActivityForResult
        // The gallery is asked for with ACTION_GET_CONTENT and the type image/jpeg.
        assertEquals(Intent.ACTION_GET_CONTENT to "image/jpeg", started.intent.action to started.intent.type)
        val picture = jpeg(0xff0000ff.toInt())
        val picked = File(context.cacheDir, "picked.jpg").apply { writeBytes(picture) }
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                Intent().setData(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", picked)))
        waitFor { view.view!!.findViewById<ImageView>(R.id.iv_thumbnail).visibility == View.VISIBLE }
        // The picked bytes are copied unchanged to the prompt's tmpPath.
        assertArrayEquals(picture, File(prompt.file.tmpPath).readBytes())

        // Settings from the drawer and back: the prompt's view is made again and shows the picture it holds.
        main.toSettingsAndBack()
        // view.view is read after the trip to Settings, which gives the rebuilt root.
        val root = view.view!!
        // Waiting on a drawable rather than on visibility checks that the rebuilt view loaded the
        // picture again.
        waitFor { root.findViewById<ImageView>(R.id.iv_thumbnail).drawable != null }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.btn_submit).visibility)

        // Skip asks first, once per session, then drops the picture and sends the skip.
        tap(root.findViewById(R.id.btn_skip))
        // The alert's first element is its title, which must be the skip_prompt string.
        assertEquals(context.getString(R.string.skip_prompt), alertShown()!!.first)
        clickAlert(AlertDialog.BUTTON_POSITIVE)
        waitFor { main.screen() is VideoPromptView }
        // Skipping deletes the picture at tmpPath.
        assertFalse(File(prompt.file.tmpPath).exists())
        // The record says the prompt was skipped, and no jpg reaches the server.
        assertEquals("true", uploaded("5_IMG1", prompt.file)["skipped"])
        assertFalse(serverFile("pins/100001/uploads/5_IMG1/100001_5_IMG1.jpg").exists())
    }

    @Test
    fun skippedFormSendsTheSkip() {
        // Three prompts are done, so the form is on screen.
        val (main, view) = openPrompt(3)
        val prompt = main.prompt as TextInputPrompt
        tap(view.view!!.findViewById(R.id.btn_skip))
        clickAlert(AlertDialog.BUTTON_POSITIVE)
        waitFor { main.screen() is ImagePromptView }
        // A skipped form sends only the skip record and no answers file.
        assertEquals("true", uploaded("4_FORM1", prompt.file)["skipped"])
        assertFalse(serverFile("pins/100001/uploads/4_FORM1/100001_4_FORM1.json").exists())
    }

    /**
     * Runs check and returns the exception if it is a T, rethrows any other exception, and fails
     * with the expected type's name if check returns normally. The last throw never runs, since
     * fail throws, but it gives the function its result type.
     */
    private inline fun <reified T : Exception> fails(check: () -> Any): T {
        try {
            check()
        } catch (e: Exception) {
            if (e is T) return e
            throw e
        }
        fail("no ${T::class.simpleName}")
        throw AssertionError()
    }

    @Test
    fun textInputParserChecks() {
        // Empty: null, "" and blanks, for every type.
        for (input in listOf(null, "", " \t\n")) {
            fails<InputEmptyException> { TextInputParser.parseStringInput(mapOf(), input) }
            fails<InputEmptyException> { TextInputParser.parseIntInput(mapOf(), input) }
            fails<InputEmptyException> { TextInputParser.parseFloatInput(mapOf(), input) }
            fails<InputEmptyException> { TextInputParser.parseBoolInput(mapOf(), input) }
            fails<InputEmptyException> { TextInputParser.parseDropdown(mapOf(), input) }
        }
        // Strings: the whole input matches the regex; lengths, from numbers or strings, are inclusive.
        val postcode = mapOf<String, Any>("regex" to "[0-9]{6}", "example" to "100000")
        assertEquals("100081", TextInputParser.parseStringInput(postcode, "100081"))
        assertEquals("100000", fails<InvalidFormatException> { TextInputParser.parseStringInput(postcode, "1000811") }.sampleFormat)
        assertEquals(null, fails<InvalidFormatException> { TextInputParser.parseStringInput(mapOf("regex" to "[a-z]+"), "ab1") }.sampleFormat)
        // min_length given as an Int and max_length as the String "4" both work; " ab " is 4
        // characters with its spaces and comes back untrimmed, while "a" is 1 < 2 and "abcde" is 5
        // > 4.
        val name = mapOf<String, Any>("min_length" to 2, "max_length" to "4")
        assertEquals(" ab ", TextInputParser.parseStringInput(name, " ab "))
        assertEquals(2, fails<CharLengthLessThanMinException> { TextInputParser.parseStringInput(name, "a") }.minLength)
        assertEquals(4, fails<CharLengthGreaterThanMaxException> { TextInputParser.parseStringInput(name, "abcde") }.maxLength)
        assertEquals(3, fails<CharLengthLessThanMinException> { TextInputParser.parseStringInput(mapOf("min_length" to "3"), "ab") }.minLength)
        // Ints: a number only, no spaces; bounds inclusive.
        val age = mapOf<String, Any>("min" to 1, "max" to "120", "example" to "30")
        assertEquals(1, TextInputParser.parseIntInput(age, "1"))
        assertEquals(120, TextInputParser.parseIntInput(age, "120"))
        assertEquals("30", fails<InvalidFormatException> { TextInputParser.parseIntInput(age, " 5") }.sampleFormat)
        assertEquals(null, fails<InvalidFormatException> { TextInputParser.parseIntInput(mapOf(), "1.5") }.sampleFormat)
        assertEquals(1, fails<IntLessThanMinException> { TextInputParser.parseIntInput(age, "0") }.minVal)
        assertEquals(120, fails<IntGreaterThanMaxException> { TextInputParser.parseIntInput(age, "121") }.maxVal)
        assertEquals(5, fails<IntLessThanMinException> { TextInputParser.parseIntInput(mapOf("min" to "5"), "4") }.minVal)
        // Floats.
        val height = mapOf<String, Any>("min" to 0.5, "max" to "2.5")
        assertEquals(1.75f, TextInputParser.parseFloatInput(height, "1.75"))
        assertEquals(0.5f, TextInputParser.parseFloatInput(height, "0.5"))
        assertEquals(0.5f, fails<FloatLessThanMinException> { TextInputParser.parseFloatInput(height, "0.4") }.minVal)
        assertEquals(2.5f, fails<FloatGreaterThanMaxException> { TextInputParser.parseFloatInput(height, "2.6") }.maxVal)
        assertEquals(1f, fails<FloatLessThanMinException> { TextInputParser.parseFloatInput(mapOf("min" to "1"), "0.9") }.minVal)
        assertEquals(3f, fails<FloatGreaterThanMaxException> { TextInputParser.parseFloatInput(mapOf("max" to 3), "3.5") }.maxVal)
        fails<InvalidFormatException> { TextInputParser.parseFloatInput(height, "1,75") }
        // Bools: "true" in any case; dropdowns: any choice.
        assertEquals(listOf(true, false), listOf("TRUE", "no").map { TextInputParser.parseBoolInput(mapOf(), it) })
        assertEquals("Other", TextInputParser.parseDropdown(mapOf("values" to listOf("a")), "Other"))
    }

    @Test
    fun textInputPromptChecksOnlyOnSubmit() {
        // Three fields: an integer with min 18, a text and a boolean, addressed by 0-based index
        // in setUserInput.
        val fields = """[{"desc": "Age", "type": "integer", "min": 18}, {"desc": "Note", "type": "text"}, {"desc": "Ok", "type": "boolean"}]"""
        val prompt = TextInputPrompt(4, "FORM1", 1001, "100001", fields, mapOf(), context.filesDir.path)
        // Without submit a value is kept unchecked, and the field keeps its last error.
        prompt.setError(0, "old")
        // With the flag false, "5" is stored although it is below 18, nothing is thrown, and the
        // error set before stays.
        prompt.setUserInput(0, "5", false)
        prompt.setUserInput(1, "", false)
        assertEquals("5", prompt.getUserInput(0))
        assertEquals(listOf(mapOf("index" to 0, "error" to "old")), prompt.errors)
        // On submit the error is cleared and the value checked by its field's type; any other type is a string.
        fails<IntLessThanMinException> { prompt.setUserInput(0, "5", true) }
        assertEquals("5", prompt.getUserInput(0))
        assertTrue(prompt.errors.isEmpty())
        // An empty text field on submit throws InputEmptyException.
        fails<InputEmptyException> { prompt.setUserInput(1, "", true) }
        // 18 meets the inclusive minimum, and "false" is a valid boolean, so none of these three
        // throws.
        prompt.setUserInput(0, "18", true)
        prompt.setUserInput(1, "anything", true)
        prompt.setUserInput(2, "false", true)
    }
}
