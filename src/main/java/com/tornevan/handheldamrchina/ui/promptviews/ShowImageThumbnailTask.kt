/*
 * Decodes an image from either a file path string or a byte array into a bitmap scaled down
 * towards the size of the target ImageView, turns it upright by its EXIF orientation, and shows it
 * in the view. doInBackground picks the toBitmap overload by the argument's type. Each overload
 * first reads only the image bounds to choose a power-of-two sample size, then decodes, then
 * passes the result to flip. The view is held weakly so a pending task does not keep it alive, and
 * a decode failure is logged and leaves the view unchanged.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.AsyncTask
import android.support.media.ExifInterface
import android.view.View
import android.widget.ImageView

import com.tornevan.handheldamrchina.Logger

import java.io.ByteArrayInputStream
import java.io.IOException
import java.lang.ref.WeakReference

// Schedules task for setting image thumbnail from a file path or from image bytes
class ShowImageThumbnailTask(imageView: ImageView) : AsyncTask<Any, Void, Bitmap?>() {

    private val imageViewRef = WeakReference(imageView)

    override fun doInBackground(vararg objects: Any): Bitmap? {
        return try {
            // A view collected before the work runs needs no thumbnail.
            val imageView = imageViewRef.get() ?: return null
            var bitmap: Bitmap
            // A first argument that is not a String is cast to ByteArray; any other type throws
            // ClassCastException, which the IOException catch does not handle.
            if (objects[0] is String) {
                bitmap = toBitmap(objects[0] as String, imageView.width, imageView.height)
            } else {
                bitmap = toBitmap(objects[0] as ByteArray, imageView.width, imageView.height)
            }
            bitmap
        } catch (e: IOException) {
            Logger.e(e)
            null
        }
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        // Without a bitmap, or once the view is collected, the view is left as it is.
        if (bitmap == null) return
        val imageView = imageViewRef.get() ?: return
        imageView.setImageBitmap(bitmap)
        imageView.visibility = View.VISIBLE
        imageView.isEnabled = true
    }

    @Throws(IOException::class)
    private fun toBitmap(imagePath: String, thumbnailWidth: Int, thumbnailHeight: Int): Bitmap {
        val options = BitmapFactory.Options()
        // This first pass only fills outWidth and outHeight without allocating pixels, so the
        // sample size is known before the real decode.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)
        options.inSampleSize = calculateInSampleSize(options, thumbnailWidth, thumbnailHeight)
        options.inJustDecodeBounds = false
        // A null result is turned into an IOException, which sends it to the logging catch in
        // doInBackground.
        val bitmap: Bitmap = BitmapFactory.decodeFile(imagePath, options)
                ?: throw IOException("Not a decodable image: $imagePath")
        val exifInterface = ExifInterface(imagePath)
        return flip(bitmap, exifInterface)
    }

    @Throws(IOException::class)
    private fun toBitmap(imageData: ByteArray, thumbnailWidth: Int, thumbnailHeight: Int): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)
        options.inSampleSize = calculateInSampleSize(options, thumbnailWidth, thumbnailHeight)
        options.inJustDecodeBounds = false
        val bitmap: Bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)
                ?: throw IOException("Not a decodable image")
        // The EXIF data is read from a new stream over the same bytes.
        val exifInterface = ExifInterface(ByteArrayInputStream(imageData))
        return flip(bitmap, exifInterface)
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // A view that is not laid out yet reports 0 width or height, which keeps the sample size
        // at 1 and decodes at full size, as does an image already within the bounds.
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                // Example: a 4000x3000 image for a 500x400 view has halves 2000x1500; 1 becomes 2,
                // then 4, then 1500/4 = 375 < 400 stops it, so the decode is 1000x750.
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    private fun flip(bitmap: Bitmap, exifInterface: ExifInterface): Bitmap {
        val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
        val degreesToRotate: Int

        when (orientation) {
            // A missing tag gives 1 and returns the bitmap unchanged; only the three pure rotation
            // values are turned.
            3 -> degreesToRotate = 180
            6 -> degreesToRotate = 90
            8 -> degreesToRotate = 270
            else -> return bitmap
        }

        val width = bitmap.width
        val height = bitmap.height

        val matrix = Matrix()
        matrix.postRotate(degreesToRotate.toFloat())

        val newPhoto = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        // The source is freed after the copy, so only the returned bitmap may be used from here
        // on.
        bitmap.recycle()

        return newPhoto
    }
}
