/*
 * Wraps a ResponseBody so that every read passes the running byte count and contentLength to
 * onProgress. The buffered source is made once, so repeated source() calls share one counter.
 */
package com.tornevan.handheldamrchina.httprequests

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

class ProgressResponseBody(val responseBody: ResponseBody, val onProgress: (count: Long, total: Long) -> Unit) : ResponseBody() {
    lateinit var bufferedSource: BufferedSource

    override fun contentLength(): Long = responseBody.contentLength()
    override fun contentType(): MediaType? = responseBody.contentType()

    override fun source(): BufferedSource {
        if (!this::bufferedSource.isInitialized) {
            bufferedSource = Okio.buffer(source(responseBody.source()))
        }
        return bufferedSource
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            var totalBytesRead: Long = 0

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // At end of stream read returns -1, so the count stays the same but onProgress
                // still fires once more; contentLength is -1 when the length is unknown.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                onProgress(totalBytesRead, responseBody.contentLength())
                return bytesRead
            }
        }
    }
}
