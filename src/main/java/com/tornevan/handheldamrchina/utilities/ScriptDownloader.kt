/*
 * Downloads a zip archive over HTTP, saves it in the destination folder as the pin plus ".zip",
 * and unpacks its entries into that same folder while a horizontal progress dialog shows the
 * download percentage. The Android task framework calls onPreExecute on the main thread to show
 * the dialog. doInBackground then downloads and extracts, and its progress callback feeds
 * onProgressUpdate through publishProgress. Instead of returning a result, doInBackground stores
 * in requestCallback either the caller's callback or an error handler that alerts and logs.
 * onPostExecute runs that stored callback only while the weakly held context is a live Activity.
 */
package com.tornevan.handheldamrchina.utilities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import com.tornevan.handheldamrchina.Logger
import com.tornevan.handheldamrchina.R
import com.tornevan.handheldamrchina.httprequests.HttpClient
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.zip.ZipFile
import kotlin.math.max
import okio.Okio
import org.jetbrains.anko.alert

class ScriptDownloader(context: Context,
                       private val url: String,
                       private val args: List<Pair<String, Any>>,
                       private val pin: String,
                       private val destination: String,
                       private val callback: () -> Unit
) : AsyncTask<Void, Int, Void?>() {
    /**
     * Held weakly so that a running download does not keep a closed screen in memory.
     */
    private val contextRef = WeakReference(context)
    private lateinit var dialog: ProgressDialog
    private lateinit var requestCallback: () -> Unit

    override fun onPreExecute() {
        super.onPreExecute()
        // If the context has already been collected, no dialog is created.
        val context = contextRef.get()
        context?.let {
            dialog = ProgressDialog(context).apply {
                setMessage(context.resources.getString(R.string.downloading_message))
                isIndeterminate = false
                max = 100
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                // The user cannot dismiss the dialog while the download runs.
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                show()
            }
        }
    }

    override fun doInBackground(vararg params: Void?): Void? {
        try {
            val fileName = "$pin.zip"
            val file = File(destination, fileName)
            val response = HttpClient.get(url, args, {bytesWritten, contentLength ->
                val percentage = max(0, ((bytesWritten * 100) / contentLength).toInt())
                this@ScriptDownloader.publishProgress(percentage)
            })
            if(response.isSuccessful) {
                response.body()!!.let {
                    // The sink is closed also when the transfer or the disk fails.
                    Okio.buffer(Okio.sink(file)).use { sink -> sink.writeAll(it.source()) }
                    ZipFile(file).use { zipFile ->
                        val baseDir = File(destination, "")
                        zipFile.entries().asSequence().forEach {
                            // An entry whose resolved path leaves the destination, such as "../x",
                            // throws here. This sends control to the error handler, although
                            // earlier entries have already been written.
                            if (!isInside(baseDir, File(destination, it.name))) {
                                throw Exception("Invalid entry in archive: ${it.name}")
                            }
                            // A folder entry is made as a folder; the files in it follow as entries
                            // of their own.
                            if (it.isDirectory) {
                                File(destination, it.name).mkdirs()
                                return@forEach
                            }
                            val parentFile = File(destination, it.name).parentFile
                            if (!parentFile.exists()) {
                                parentFile.mkdirs()
                            }
                            zipFile.getInputStream(it).use { input ->
                                FileOutputStream(File(destination, it.name)).use { output ->
                                    input.copyTo(output)
                                }
                            }
                        }
                        // Reached only after every entry is extracted, so the caller's callback
                        // means the whole archive was unpacked.
                        this.requestCallback = callback
                    }
                }
            } else throw Exception(response.body()?.string())
        } catch (e: Exception) {
            // Built here but run later on the main thread by onPostExecute. It alerts only if the
            // context still exists.
            this.requestCallback = {
                contextRef.get()?.let { context ->
                    context.alert(R.string.unable_to_download_error, R.string.download_error_title).show()
                }
                Logger.e("Error downloading script")
                Logger.e(e)
            }
        }
        // The result is unused; the outcome travels through requestCallback.
        return null
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The appended separator stops
     * "/data/out" from accepting "/data/outside/x", and a target equal to the base itself is
     * rejected.
     */
    private fun isInside(base: File, target: File): Boolean {
        val basePath = base.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return target.canonicalPath.startsWith(prefix)
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        // The only value published is the percentage from doInBackground.
        dialog.progress = values[0]!!
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // A finished or destroyed activity has lost its windows: its progress dialog is not
        // dismissed, and nothing is shown on it.
        val activity = contextRef.get() as? Activity
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        dialog.dismiss()
        this.requestCallback.invoke()
    }
}
