/*
 * Declares zoom-in and zoom-out calls that return the resulting ZoomLevel, with minimum, default
 * and maximum zoom constants.
 */
package com.tornevan.handheldamrchina.ui.promptviews

typealias ZoomLevel = Int

interface ZoomControlListener {

    fun zoomIn(): ZoomLevel

    fun zoomOut(): ZoomLevel

    companion object {
        const val MIN_TEXT_ZOOM = 50
        const val DEFAULT_TEXT_ZOOM = 100
        const val MAX_TEXT_ZOOM = 200
    }
}
