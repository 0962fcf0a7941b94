package com.tornevan.handheldamrchina.ui.promptviews

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView

import java.lang.ref.WeakReference

// Schedules task for setting video frame thumbnail from a video
class ShowVideoThumbnailTask(imageView: ImageView) : AsyncTask<String, Void, Bitmap?>() {

    /**
     * Weak reference so the view can be collected while the thumbnail is being created.
     */
    private val imageViewRef = WeakReference(imageView)

    override fun doInBackground(vararg params: String): Bitmap? {
        // MINI_KIND requests a small frame thumbnail taken from the video at the given path. A
        // video that cannot be decoded gives null.
        return ThumbnailUtils.createVideoThumbnail(params[0], MediaStore.Video.Thumbnails.MINI_KIND)
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        val imageView = imageViewRef.get()
        // The view may have been collected while the task ran, or the video gave no frame; then
        // the view is left as it is.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap)
            imageView.visibility = View.VISIBLE
            imageView.isEnabled = true
        }
    }
}
