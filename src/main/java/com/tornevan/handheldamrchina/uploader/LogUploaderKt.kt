package com.tornevan.handheldamrchina.uploader

/**
 * Two minutes: 1000 * 60 * 2 = 120000 ms.
 */
internal const val LOG_INTERVAL: Long = 1000 * 60 * 2
/**
 * Queue size that triggers an immediate post.
 */
internal const val LOG_MAX = 50
