package com.tornevan.handheldamrchina.ui.promptviews.conversationprompt

/**
 * Number of pages in the conversation prompt's tab pager.
 */
private const val TOTAL_TABS = 2
