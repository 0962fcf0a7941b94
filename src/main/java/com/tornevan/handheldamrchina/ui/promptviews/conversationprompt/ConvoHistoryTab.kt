/*
 * Shows the conversation audio files that the parent fragment supplies as a list, where each row
 * can be played, stopped or deleted, and can play every file in turn or submit them all. The
 * parent provides files and actions through the nested interface, which is cast in onCreate, so
 * the parent must implement it. A single AudioPlayer exists from onStart to onStop and is shared
 * by the row buttons and play-all. Whichever code last set its callback decides what start and
 * stop events do. Each file is paired with a LiveData of its play state, and row views observe it
 * to swap the play or stop drawable.
 */
package com.tornevan.handheldamrchina.ui.promptviews.conversationprompt

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.os.SystemClock
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView

import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.audio.AudioPlayer
import com.tornevan.handheldamrchina.audio.audioplayers.BasePlayer
import com.tornevan.handheldamrchina.models.prompts.ConversationFile
import com.tornevan.handheldamrchina.utilities.convertTimeToString

import kotlin.Pair

class ConvoHistoryTab : Fragment(), View.OnClickListener {

    /**
     * Time of the last accepted click in elapsedRealtime milliseconds, used to drop repeated taps.
     */
    private var mLastClickTime: Long = 0
    private lateinit var convoInterface: ConversationHistoryInterface
    /**
     * Built once per onCreateView, in the same order as getFiles(). Row positions, currIndex and
     * currFileIndex all index into this list.
     */
    private lateinit var files: List<Pair<ConversationFile, MutableLiveData<FileState>>>

    private var playAll: Boolean = false
    /**
     * Index of the file that play-all is on. The player callbacks read and advance it.
     */
    var currIndex: Int = 0
    /**
     * Null outside onStart..onStop, so the ?. calls on it do nothing during that time.
     */
    private var audioPlayer: AudioPlayer? = null

    private lateinit var btnPlayAll: AppCompatButton
    private lateinit var btnSubmitAll: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The as cast throws ClassCastException if the parent fragment does not implement
        // ConversationHistoryInterface.
        convoInterface = parentFragment as ConversationHistoryInterface
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_prompt_conversation_history,
                container, false) as ViewGroup
        btnSubmitAll = rootView.findViewById(R.id.btn_submit_all)
        btnPlayAll = rootView.findViewById(R.id.btn_play_all)
        btnSubmitAll.setOnClickListener(this)
        btnPlayAll.setOnClickListener(this)

        // Both buttons are shown or hidden together. INVISIBLE keeps their layout space.
        if (convoInterface.allowSubmitAll()) {
            btnSubmitAll.visibility = View.VISIBLE
            btnPlayAll.visibility = View.VISIBLE
        } else {
            btnSubmitAll.visibility = View.INVISIBLE
            btnPlayAll.visibility = View.INVISIBLE
        }

        // Each pair gets a new LiveData with no value, so observers are not called until the first
        // start or stop event for that file.
        files = convoInterface.getFiles().map { Pair(it, MutableLiveData()) }
        val listView = rootView.findViewById<View>(R.id.recycler_view) as RecyclerView
        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = RowAdapter()

        val dividerDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        listView.addItemDecoration(dividerDecoration)


        return rootView
    }

    override fun onStart() {
        super.onStart()
        audioPlayer = AudioPlayer()
    }

    override fun onPause() {
        super.onPause()
        // Pausing only stops playback; the player is released in onStop. Play-all is ended
        // first, so the stop does not go on to the next file.
        if (playAll) stopPlayAll()
        if (audioPlayer != null && audioPlayer!!.isPlaying) {
            audioPlayer?.stopPlaying()
        }
    }

    override fun onStop() {
        super.onStop()
        audioPlayer?.release()
        audioPlayer = null
    }

    override fun onClick(v: View) {
        // Clicks within 300 ms of the last accepted click are ignored. For example, after an
        // accepted click at 1000, a click at 1200 is dropped and one at 1400 is handled. Only
        // accepted clicks update the timestamp.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 300) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        when (v.id) {
            R.id.btn_submit_all -> {
                convoInterface.submitAll()
            }
            R.id.btn_play_all -> {
                if (!playAll) {
                    playAll()
                } else {
                    stopPlayAll()
                }
            }
        }
    }

    private fun playAll() {
        currIndex = 0
        audioPlayer?.let { player ->
            // Stop any single-file playback first, before the play-all callback is set, so the
            // stop does not advance the sequence and it starts from the first file.
            if (player.isPlaying) {
                player.stopPlaying()
            }
            // The play-all callback chains playback. Each stop marks the current file STOPPED,
            // advances currIndex and starts the next file.
            player.setPlayerCallback(object : BasePlayer.PlayerCallback {
                override fun onStarted() {
                    files[currIndex].second.setValue(FileState.PLAYING)
                }

                override fun onStopped() {
                    files[currIndex].second.setValue(FileState.STOPPED)
                    currIndex += 1

                    // With 3 files, the stops of files 0 and 1 start files 1 and 2. The stop of
                    // file 2 makes currIndex 3, which ends the sequence.
                    if (currIndex < files.size) {
                        player.startPlaying(files[currIndex].first.stagedFilePath)
                    } else {
                        // The callback is replaced with a no-op one, so later single-file stops do
                        // not index past the list.
                        player.setPlayerCallback(object : BasePlayer.PlayerCallback {
                            override fun onStarted() {

                            }

                            override fun onStopped() {

                            }
                        })
                        btnPlayAll.text = getString(R.string.play_all)
                        playAll = false
                    }
                }
            })
            player.startPlaying(convoInterface.getFiles()[currIndex].stagedFilePath)
        }
        btnPlayAll.text = getString(R.string.stop_all)
        playAll = true
    }

    /**
     * Swaps in a callback that only marks the current file STOPPED, so the stop below does not
     * advance to the next file. Row clicks and onPause call it before they take over the player.
     */
    fun stopPlayAll() {
        audioPlayer?.setPlayerCallback(object : BasePlayer.PlayerCallback {
            override fun onStarted() {
            }

            override fun onStopped() {
                files[currIndex].second.setValue(FileState.STOPPED)
            }
        })
        audioPlayer?.stopPlaying()
        btnPlayAll.text = getString(R.string.play_all)
        playAll = false
    }

    /**
     * Implemented by the parent fragment. deleteFile receives the row position, which matches the
     * index in getFiles().
     */
    interface ConversationHistoryInterface {
        fun getFiles(): List<ConversationFile>
        fun submitAll()
        fun allowSubmitAll(): Boolean
        fun deleteFile(index: Int)
    }

    inner class RowAdapter : RecyclerView.Adapter<ViewHolder>() {
        /**
         * Row last started from its own play button. When another row starts, this row's state is
         * cleared, and it decides whether a tap on a playing player also restarts.
         */
        var currFileIndex: Int? = null

        override fun getItemCount(): Int {
            return files.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Captured once at bind time. Every listener below uses this value, not the holder's
            // position at click time.
            val adapterPosition = holder.adapterPosition
            val tvDuration = holder.tvDuration
            tvDuration.text = convertTimeToString(files[adapterPosition].first.duration ?: 0L)
            holder.tvSpeaker.text = "Speaker ${files[adapterPosition].first.speakerNum}"

            holder.btnPlay.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (playAll) {
                        stopPlayAll()
                    }
                    // Each row click installs a callback tied to this row. onStarted clears the
                    // previous row's PLAYING state before marking this one.
                    audioPlayer?.let { player ->
                        player.setPlayerCallback(object : BasePlayer.PlayerCallback {
                            override fun onStarted() {
                                currFileIndex?.let { files[it].second.setValue(FileState.STOPPED) }
                                files[adapterPosition].second.setValue(FileState.PLAYING)
                                currFileIndex = adapterPosition
                            }

                            override fun onStopped() {
                                files[adapterPosition].second.setValue(FileState.STOPPED)
                            }
                        })
                        // An idle player starts this row. A busy player is stopped, then restarted
                        // only if the tap was on a different row. For example, with row 2 playing,
                        // tapping row 4 stops and starts row 4, and tapping row 4 again only stops
                        // it.
                        if (!player.isPlaying) {
                            player.startPlaying(files[adapterPosition].first.stagedFilePath)
                        } else {
                            player.stopPlaying()
                            if (adapterPosition != currFileIndex)
                                player.startPlaying(files[adapterPosition].first.stagedFilePath)
                        }
                    }
                }
            })

            // A recycled holder first leaves the play state of the row it showed before.
            holder.state?.removeObservers(viewLifecycleOwner)
            holder.state = files[adapterPosition].second
            // Observed with the view lifecycle, so observers go away with the view. The holder
            // keeps the LiveData so a rebind can remove the old observer.
            files[adapterPosition].second.observe(viewLifecycleOwner, object : Observer<FileState> {
                override fun onChanged(t: FileState?) {
                    // A null or STOPPED value both show the start drawable.
                    if (t == FileState.PLAYING) {
                        holder.btnPlay.background = ResourcesCompat.getDrawable(resources,
                                R.drawable.file_stop_playing, null)
                    } else {
                        holder.btnPlay.background = ResourcesCompat.getDrawable(resources,
                                R.drawable.file_start_playing, null)
                    }
                }
            })

            holder.btnOption.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The overflow button and the long press both offer delete, and both pass the
                    // bound position to the parent.
                    val popup = PopupMenu(context, holder.btnOption)
                    popup.inflate(R.menu.file_option_menu)
                    popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            when (item.itemId) {
                                R.id.menu_delete -> {
                                    convoInterface.deleteFile(adapterPosition)
                                    return true
                                }
                            }
                            return false
                        }
                    })
                    popup.show()
                }
            })

            holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // Nothing is shown if the fragment has no context. The press is still consumed
                    // by returning true.
                    context?.let { ctx ->
                        val convoFileSheet = layoutInflater.inflate(
                                R.layout.bottom_sheet_convo_file_option, null)
                        val btnDelete = convoFileSheet.findViewById<View>(R.id.menu_delete)
                        val dialog = BottomSheetDialog(ctx)
                        dialog.setContentView(convoFileSheet)
                        btnDelete.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                convoInterface.deleteFile(adapterPosition)
                                // dismiss() closes the sheet and frees its window; a new dialog is
                                // built on each long press.
                                dialog.dismiss()
                            }
                        })
                        dialog.show()
                    }
                    return true
                }
            })
        }

        /**
         * Inflates one row layout. Binding all state and listeners is left to onBindViewHolder.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, pos: Int): ViewHolder {
            val v = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.fragment_prompt_conversation_file, viewGroup, false)
            return ViewHolder(v)
        }
    }

    /**
     * Caches the row's views. state is the LiveData that this holder currently observes, or null
     * before its first bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvDuration = view.findViewById(R.id.duration) as TextView
        var tvSpeaker = view.findViewById(R.id.speaker) as TextView
        val btnPlay = view.findViewById(R.id.btn_play) as AppCompatButton
        val btnOption = view.findViewById(R.id.btn_option) as AppCompatImageButton
        var state: MutableLiveData<FileState>? = null
    }
}
