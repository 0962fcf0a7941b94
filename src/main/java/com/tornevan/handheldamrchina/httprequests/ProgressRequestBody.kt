/*
 * Wraps a RequestBody so that the bytes written during upload are counted and passed to onProgress
 * together with contentLength. Content type and length come straight from the wrapped body.
 * writeTo routes the inner body's output through a counting ForwardingSink.
 */
package com.tornevan.handheldamrchina.httprequests

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

class ProgressRequestBody(private val requestBody: RequestBody,
                          val onProgress: (count: Long, total: Long) -> Unit,
                          val updateInterval: Long = 1000) : RequestBody() {

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun writeTo(sink: BufferedSink) {
        // A new counting sink is built on each writeTo, so a repeated write starts again from
        // zero.
        val bufferedSink = Okio.buffer(sink(sink))
        requestBody.writeTo(bufferedSink)
        // Flushing pushes the buffered bytes to the real sink before writeTo returns.
        bufferedSink.flush()
    }

    // Reports progress at most once per updateInterval milliseconds
    private fun sink(sink: Sink): Sink {
        return object : ForwardingSink(sink) {
            /**
             * Because timer starts at 0, the first write always reports, and the last write may
             * not, so the final callback can fall short of the total.
             */
            private var timer = 0L
            private var totalBytesWritten = 0L
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                totalBytesWritten += byteCount
                if (System.currentTimeMillis() - timer > updateInterval) {
                    onProgress(totalBytesWritten, contentLength())
                    timer = System.currentTimeMillis()
                }
            }
        }
    }
}
