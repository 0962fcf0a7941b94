/*
 * Sends authenticated HTTP requests through one shared OkHttp client and returns the raw Response
 * for the caller to read and close. Each call builds its URL with buildUrl, attaches Authorization
 * and cnToken headers read from User at call time, and executes synchronously. GET reports
 * progress by wrapping the response body in ProgressResponseBody. POST reports progress by
 * wrapping the request body in ProgressRequestBody. The data-list POST sends multipart when any
 * value is a File and a URL-encoded form otherwise.
 */
package com.tornevan.handheldamrchina.httprequests

import com.tornevan.handheldamrchina.models.User
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

const val API_VERSION = "v6"
const val URL = "https://collect.example/amr/"
const val BASE_URL = "$URL$API_VERSION"

object HttpClient {
    /**
     * One client serves every call, with timeouts in seconds and HTTP/1.1 as its only protocol.
     */
    private val httpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()

    fun get(url: String, args: List<Pair<String, Any?>>? = null,
            onProgress: ((readBytes: Long, totalBytes: Long) -> Unit)? = null) : Response {
        val wrappedClient = if (onProgress != null) {
            // newBuilder shares the connection pool and dispatcher of httpClient, so this per-call
            // client only adds the interceptor.
            httpClient.newBuilder()
                    .addNetworkInterceptor {
                        // Swapping the body here makes onProgress fire while the caller reads the
                        // body, after execute() has returned.
                        val response = it.proceed(it.request())
                        response.newBuilder()
                                .body(ProgressResponseBody(response.body()!!, onProgress))
                                .build()
                    }
                    .build()
        } else {
            httpClient
        }

        // execute() blocks the calling thread until the response headers arrive.
        return wrappedClient.newCall(Request.Builder()
                .url(buildUrl(url, args))
                .addHeader("Authorization", User.token)
                .addHeader("cnToken", User.cnToken)
                .build())
                .execute()
    }

    fun post(url: String, args: List<Pair<String, Any?>>? = null, data: List<Pair<String, Any?>>? = null,
             onProgress: ((count: Long, total: Long) -> Unit)? = null): Response {

        // For example, [("name","a"),("photo",someFile)] goes multipart, [("name","a")] goes as a
        // form, and null data gives an empty form.
        val requestBody = if (hasFile(data)) buildMultiPart(data) else buildRequestBody(data)

        val wrappedRequestBody = if (onProgress != null) {
            ProgressRequestBody(requestBody, onProgress)
        } else {
            requestBody
        }

        val request = Request.Builder()
                .url(buildUrl(url, args))
                .addHeader("Authorization", User.token)
                .addHeader("cnToken", User.cnToken)
                .post(wrappedRequestBody)
                .build()

        return httpClient.newCall(request).execute()

    }

    /**
     * Posts a body the caller built as is, skipping the choice between form and multipart.
     */
    fun post(url: String, requestBody: RequestBody, args: List<Pair<String, Any?>>? = null,
             onProgress: ((count: Long, total: Long) -> Unit)? = null): Response {

        val wrappedRequestBody = if (onProgress != null) {
            ProgressRequestBody(requestBody, onProgress)
        } else {
            requestBody
        }

        val request = Request.Builder()
                .url(buildUrl(url, args))
                .addHeader("Authorization", User.token)
                .addHeader("cnToken", User.cnToken)
                .post(wrappedRequestBody)
                .build()

        return httpClient.newCall(request).execute()

    }

    private fun buildUrl(url: String, args: List<Pair<String, Any?>>?): HttpUrl {
        val builder = HttpUrl.parse(url)!!.newBuilder()
        // The system property amr.server (e.g. http://127.0.0.1:8080) sends every request to that
        // server instead, keeping path and query: the stand-in of stubs/server on this machine.
        System.getProperty("amr.server")?.let { HttpUrl.parse(it)!!.run { builder.scheme(scheme()).host(host()).port(port()) } }
        // Values go through a string template, so [("page",2),("q",null)] becomes ?page=2&q=null.
        args?.forEach { builder.addQueryParameter(it.first, "${it.second}") }
        return builder.build()
    }

    private fun buildRequestBody(data: List<Pair<String, Any?>>?): RequestBody {
        val builder = FormBody.Builder()
        data?.forEach {
            // Null values are sent as the text "null" here, unlike multipart mode, which drops
            // them.
            builder.add(it.first, "${it.second}")
        }
        return builder.build()
    }

    private fun buildMultiPart(data: List<Pair<String, Any?>>?): RequestBody {
        val builder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)

        data?.forEach {
            // Files are sent as file parts; strings, numbers and booleans as their text. Other
            // values, null among them, are left out in multipart mode.
            when (val value = it.second) {
                is String, is Number, is Boolean -> builder.addFormDataPart(it.first, "$value")
                is File -> {
                    val filename = value.name
                    // An unknown type yields "", which MediaType.parse turns into null, so the
                    // part is sent without a content type.
                    val mimeType = getMimeType(value.absolutePath) ?: ""
                    builder.addFormDataPart(it.first, filename, RequestBody.create(MediaType.parse(mimeType), value))
                }
            }
        }
        return builder.build()
    }
}
