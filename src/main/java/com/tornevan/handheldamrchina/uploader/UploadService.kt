package com.tornevan.handheldamrchina.uploader

/**
 * Distinct IDs so two upload notifications can be shown at once without replacing each other.
 */
const val PRIMARY_NOTIFICATION_ID = 1
const val SECONDARY_NOTIFICATION_ID = 2

const val NOTIFICATION_CHANNEL_ID = "AMR Upload Notification Channel ID"
const val NOTIFICATION_CHANNEL_NAME = "AMR Upload Notification Channel Name"
