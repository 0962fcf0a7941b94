/*
 * Names the two playback states a file can be in: playing or stopped.
 */
package com.tornevan.handheldamrchina.ui.promptviews.conversationprompt

enum class FileState { PLAYING, STOPPED }
