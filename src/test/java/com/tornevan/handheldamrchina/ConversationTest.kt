package com.tornevan.handheldamrchina

import android.app.AlertDialog
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.tornevan.handheldamrchina.ui.UploadCompleteViewFragment
import com.tornevan.handheldamrchina.ui.promptviews.conversationprompt.ConversationalPromptView
import com.tornevan.handheldamrchina.ui.promptviews.conversationprompt.ConvoHistoryTab
import com.tornevan.handheldamrchina.ui.promptviews.conversationprompt.RecordingTab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin

/**
 * Records, plays, deletes and submits conversation turns through the conversation prompt's two
 * tabs.
 */
class ConversationTest : AppTestBase() {
    /** Bytes of a tone the microphone still has to give for the current take (16 kHz, 16 bit, mono). */
    private val micBytes = AtomicInteger(0)

    @Before
    fun microphone() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Clearing the low bit hands out whole 16-bit samples only; a 2000 ms take gives
                // 64,000 bytes in all.
                val n = minOf(sizeInBytes, micBytes.get()) and 1.inv()
                if (n == 0) Thread.sleep(10) // a read waits for sound, and the take has no more
                val out = buffer.order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until n / 2) out.putShort((8000 * sin(i * 2 * Math.PI * 440 / 16000)).toInt().toShort())
                micBytes.addAndGet(-n)
                return n
            }
        })
        // Every played file lasts 2000 ms, so Play All moves on every 2 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
    }

    @After
    fun unplug() = ShadowAudioRecord.clearSource()

    /** PIN session of the demo project whose prompts 1-6 the server holds: it resumes at the conversation, CONV1. */
    private fun openConversation(): Pair<MainActivity, ConversationalPromptView> {
        // With prompts 1 to 6 already uploaded, the conversation is prompt 7, key 7_CONV1.
        serverHolds(1 to "INTRO", 2 to "READ1", 3 to "ANSWER1", 4 to "FORM1", 5 to "IMG1", 6 to "VID1")
        val main = pinSession()
        return main to main.screen() as ConversationalPromptView
    }

    /** The view of the conversation's tab [page] (0 record, 1 history), once the pager has made and laid it out. */
    private fun tab(convo: ConversationalPromptView, page: Int): View {
        convo.view!!.findViewById<ViewPager>(R.id.pager).currentItem = page
        val type = if (page == 0) RecordingTab::class.java else ConvoHistoryTab::class.java
        // The pager creates tab fragments on demand; a view is only usable once laid out.
        waitFor { convo.childFragmentManager.fragments.any { type.isInstance(it) && it.view?.isLaidOut == true } }
        return convo.childFragmentManager.fragments.first { type.isInstance(it) }.view!!
    }

    /** A take of [ms] with a speaker's button (record, stop). While it records, frames take no time, so the clock
     *  runs only as the test says (the recording's timer ticks every 10 ms). Then Done: [kept] when it is kept. */
    private fun recordTurn(convo: ConversationalPromptView, speakerButton: Int, ms: Long, kept: Boolean = true) {
        val tab = tab(convo, 0)
        // Saved so it can be restored before Done.
        val frameDelay = ShadowChoreographer.getFrameDelay()
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        // 32 bytes per ms at 16 kHz mono 16-bit.
        micBytes.set((32 * ms).toInt())
        tap(tab.findViewById(speakerButton))
        waitFor { micBytes.get() == 0 }
        idleFor(ms - 300) // and the tap's 300 ms
        tap(tab.findViewById(speakerButton))
        // Done shows once the take has stopped.
        waitFor { tab.findViewById<View>(R.id.btn_done).isShown }
        ShadowChoreographer.setFrameDelay(frameDelay)
        tap(tab.findViewById(R.id.btn_done))
        // A refused take brings an alert.
        assertEquals(kept, alertShown() == null)
    }

    /**
     * Only the rows the list has laid out.
     */
    private fun rows(history: View) = history.findViewById<RecyclerView>(R.id.recycler_view).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    private fun speakers(history: View) = rows(history).map { text(it, R.id.speaker) }
    /**
     * A row is playing when its button shows the stop drawable.
     */
    private fun playing(history: View) =
        rows(history).map { shadowOf(it.findViewById<View>(R.id.btn_play).background).createdFromResId == R.drawable.file_stop_playing }

    @Test
    fun twoSpeakersRecordPlayDeleteAndSubmitAll() {
        val (main, convo) = openConversation()
        recordTurn(convo, R.id.btn_record_spkr1, 2000)
        recordTurn(convo, R.id.btn_record_spkr2, 3000)

        var history = tab(convo, 1)
        assertEquals(listOf("Speaker 1", "Speaker 2"), speakers(history))
        // Each duration is the ms given to recordTurn.
        assertEquals(listOf("00:02.00", "00:03.00"), rows(history).map { text(it, R.id.duration) })
        tap(rows(history)[1].findViewById(R.id.btn_play))
        assertEquals(listOf(false, true), playing(history))

        tap(rows(history)[0].findViewById(R.id.btn_option))
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_delete))
        // The history view is fetched again after the delete.
        history = tab(convo, 1)
        assertEquals(listOf("Speaker 2"), speakers(history))

        tap(history.findViewById(R.id.btn_submit_all))
        clickAlert(AlertDialog.BUTTON_POSITIVE)
        waitFor { main.screen() is UploadCompleteViewFragment }
        // The turn left is sent as the conversation's only sequence, renumbered 1.
        val info = uploadInfo("7_CONV1")!!
        // One sequence, and speaker 2 spoke sequence 1.
        assertEquals(listOf("true", "1", "2"), listOf(info["uploaded"], info["sequencecount"], info["speaker.1"]))
        // 3 s at 32,000 bytes per s plus the 44-byte header: 96,044 bytes.
        assertEquals(44 + 3 * 32000L, serverFile("pins/100001/uploads/7_CONV1/100001_7_CONV1_1_2.wav").length())
    }

    @Test
    fun doneKeepsTakesWithinTheLengthLimitsAndSubmitAllWaitsForATurn() {
        val (main, convo) = openConversation()
        assertFalse(tab(convo, 0).findViewById<View>(R.id.btn_submit).isShown)
        val history = tab(convo, 1)
        assertFalse(history.findViewById<View>(R.id.btn_submit_all).isShown || history.findViewById<View>(R.id.btn_play_all).isShown)
        // The script's settings allow 1 to 30 s: a shorter or longer take is refused with its reason.
        for ((ms, reason) in listOf(500L to R.string.audio_too_short_message, 31000L to R.string.audio_too_long_message)) {
            // 500 ms is under 1 s; 31,000 ms is over 30 s.
            recordTurn(convo, R.id.btn_record_spkr1, ms, kept = false)
            assertEquals(context.getString(reason), alertShown()!!.second)
            clickAlert(AlertDialog.BUTTON_POSITIVE)
        }
        // Neither refused take reached the history.
        assertEquals(emptyList<String>(), speakers(tab(convo, 1)))
        // With a turn kept Submit All is offered; Cancel on its confirmation leaves the conversation as it is.
        recordTurn(convo, R.id.btn_record_spkr2, 1000)
        tap(tab(convo, 0).findViewById(R.id.btn_submit))
        clickAlert(AlertDialog.BUTTON_NEGATIVE)
        assertSame(convo, main.screen())
        assertEquals(listOf("Speaker 2"), speakers(tab(convo, 1)))
        // Nothing was uploaded.
        assertNull(uploadInfo("7_CONV1"))
    }

    @Test
    fun playAllPlaysTheTurnsInOrderAndALongPressDeletesOne() {
        val (_, convo) = openConversation()
        recordTurn(convo, R.id.btn_record_spkr1, 2000)
        recordTurn(convo, R.id.btn_record_spkr2, 2000)
        val history = tab(convo, 1)
        val playAll = history.findViewById<Button>(R.id.btn_play_all)
        // Play All while the second turn plays alone: it stops that one and starts from the first.
        tap(rows(history)[1].findViewById(R.id.btn_play))
        assertEquals(listOf(false, true), playing(history))
        tap(playAll)
        assertEquals(listOf(true, false), playing(history))
        assertEquals(context.getString(R.string.stop_all), playAll.text.toString())
        // Each file lasts 2000 ms, so after 2 s the second turn plays.
        idleFor(2000)
        assertEquals(listOf(false, true), playing(history))
        idleFor(2000)
        assertEquals(listOf(false, false), playing(history))
        assertEquals(context.getString(R.string.play_all), playAll.text.toString())

        // A long press opens a bottom sheet with the same delete.
        rows(history)[0].performLongClick()
        idle()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.menu_delete)!!.performClick()
        assertEquals(listOf("Speaker 2"), speakers(tab(convo, 1)))
    }
}
