/*
 * Formats a millisecond duration as minutes, seconds and hundredths, adding hours when there are
 * any.
 */
package com.tornevan.handheldamrchina.utilities

import kotlin.math.floor

fun convertTimeToString(millis: Long): String {
    // Hours wrap at 24, so 25 hours shows as 01.
    val hours = (millis / (1000 * 60 * 60) % 24).toInt()
    val minutes = (millis / (1000 * 60) % 60).toInt()
    val seconds = (millis / (1000) % 60).toInt()
    // For example, 3723456 ms gives 1 h, 2 min, 3 s and 456 / 10 = 45, which formats as
    // "01:02:03.45".
    val ms = floor((millis % 1000 / 10).toDouble()).toInt()
    val timeString: String
    if (hours > 0) {
        timeString = String.format("%02d:%02d:%02d.%02d", hours, minutes, seconds, ms)
    } else {
        timeString = String.format("%02d:%02d.%02d", minutes, seconds, ms)
    }
    return timeString
}
