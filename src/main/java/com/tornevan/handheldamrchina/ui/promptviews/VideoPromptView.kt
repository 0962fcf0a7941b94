package com.tornevan.handheldamrchina.ui.promptviews

/**
 *  Video Prompt
 */

// Request code for capturing videos
const val REQUEST_VIDEO_CAPTURE = 1
// Request code for picking videos
const val REQUEST_VIDEO_GALLERY_ACCESS = 2
// Video quality selection
const val VIDEO_QUALITY_LOW = 0
/**
 * Video quality flags, where 0 means low and 1 means high.
 */
const val VIDEO_QUALITY_HIGH = 1
// Default max duration of video
const val DEFAULT_MAX_DURATION = 600
