/*
 * Summarises a list of prompts into counts of workable, submitted and skipped prompts, plus a skip
 * limit. The companion init walks the list three times: once to count audio, image, video and
 * conversation prompts, once for those in SUBMITTED or UPLOADED state whose file is not marked
 * skipped, and once for finished prompts whose file is marked skipped. The two finished counts
 * never overlap, so numSubmitted plus numSkipped is at most totalWorkablePrompts.
 */
package com.tornevan.handheldamrchina.models

import com.tornevan.handheldamrchina.models.prompts.AudioPrompt
import com.tornevan.handheldamrchina.models.prompts.ConversationPrompt
import com.tornevan.handheldamrchina.models.prompts.ImagePrompt
import com.tornevan.handheldamrchina.models.prompts.Prompt
import com.tornevan.handheldamrchina.models.prompts.PromptState
import com.tornevan.handheldamrchina.models.prompts.VideoPrompt

/**
 * numSubmitted, numSkipped and maxAllowableSkips are vars and can change after construction, while
 * totalWorkablePrompts stays fixed.
 */
class SessionStats(
    val totalWorkablePrompts: Int, var numSubmitted: Int = 0, var numSkipped: Int = 0, var maxAllowableSkips: Int = 0
) {
    companion object {
        fun init(prompts: List<Prompt>, maxSkippable: Int?): SessionStats {
            // Prompts of any other type count toward none of the totals; for example, two audio
            // prompts, one conversation and one other prompt give 3.
            val totalPrompts = prompts.count {
                when (it) {
                    is AudioPrompt -> true
                    is ImagePrompt -> true
                    is VideoPrompt -> true
                    is ConversationPrompt -> true
                    else -> false
                }
            }

            // A null maxSkippable becomes a limit of 0.
            return SessionStats(
                totalWorkablePrompts = totalPrompts,
                numSubmitted = prompts.count {
                    when (it) {
                        is AudioPrompt -> {
                            // An audio, image or video prompt counts as submitted only once it is
                            // SUBMITTED or UPLOADED and its file is not skipped; an uploaded audio
                            // prompt with file.skipped true is counted in numSkipped instead.
                            if (it.state == PromptState.SUBMITTED || it.state == PromptState.UPLOADED) {
                                if (it.file.skipped) { false} else true
                            } else {
                                false
                            }
                        }
                        is ImagePrompt -> {
                            if (it.state == PromptState.SUBMITTED || it.state == PromptState.UPLOADED) {
                                if (it.file.skipped) { false} else true
                            } else {
                                false
                            }
                        }
                        is VideoPrompt -> {
                            if (it.state == PromptState.SUBMITTED || it.state == PromptState.UPLOADED) {
                                if (it.file.skipped) { false} else true
                            } else {
                                false
                            }
                        }
                        is ConversationPrompt -> {
                            // Conversation prompts have no file check, so a finished conversation
                            // always counts as submitted and never as skipped.
                            if (it.state == PromptState.SUBMITTED || it.state == PromptState.UPLOADED) {
                                true
                            } else {
                                false
                            }
                        }
                        else -> false
                    }
                },
                numSkipped = prompts.count {
                    // Prompts that are not yet SUBMITTED or UPLOADED count as neither skipped nor
                    // submitted, even if their file is already marked skipped.
                    when (it) {
                        is AudioPrompt -> {
                            if (it.state == PromptState.SUBMITTED || it.state == PromptState.UPLOADED) {
                                it.file.skipped
                            } else {
                                false
                            }
                        }
                        is ImagePrompt -> {
                            if (it.state == PromptState.SUBMITTED || it.state == PromptState.UPLOADED) {
                                it.file.skipped
                            } else {
                                false
                            }
                        }
                        is VideoPrompt -> {
                            if (it.state == PromptState.SUBMITTED || it.state == PromptState.UPLOADED) {
                                it.file.skipped
                            } else {
                                false
                            }
                        }
                        else -> false
                    }
                },
                maxAllowableSkips = maxSkippable ?: 0
            )
        }
    }
}
