package com.tornevan.handheldamrchina.uploader.promptuploaders

import android.content.Context
import com.tornevan.handheldamrchina.httprequests.HttpClient
import com.tornevan.handheldamrchina.models.prompts.InstructionPrompt
import com.tornevan.handheldamrchina.uploader.UploadException
import com.tornevan.handheldamrchina.uploader.getDeviceInfo
import com.tornevan.handheldamrchina.uploader.getUploadUrl
import okhttp3.FormBody

/**
 * A class for uploading instruction prompts.
 */
class InstructionUploader {

    companion object {
        /**
         * Uploads an instruction prompt.
         * @param context application [Context]
         * @param prompt A [InstructionPrompt] to be uploaded
         * @param progressCallback function that may be used to track upload progress
         * @throws UploadException if upload request fails
         */
        fun upload(context: Context?, prompt: InstructionPrompt, progressCallback: (Long, Long) -> Unit) {
            // The body is form-encoded rather than multipart, because no file is attached.
            val bodyBuilder = FormBody.Builder()
                    .add("promptnum", prompt.promptNum.toString())
                    .add("corpuscode", prompt.corpusCode)
                    .add("prompttype", prompt.type.value)

            val queryParams : ArrayList<Pair<String, String?>> = arrayListOf(
                    Pair("projectID", prompt.projectId.toString())
            )

            // The deviceinfo field is left out when no device info is available.
            val deviceInfo = getDeviceInfo(context)
            if (deviceInfo != null)
                bodyBuilder.add("deviceinfo", deviceInfo)

            val url: String = getUploadUrl(prompt.pin)
            val response = HttpClient.post(
                    url,
                    bodyBuilder.build(),
                    queryParams,
                    progressCallback
            )

            // The body is read and closed before the status check and becomes the exception
            // message. It is null when the response has no body.
            val responseBody = response.body()?.use { it.string() }

            if (!response.isSuccessful)
                throw UploadException(responseBody)
        }
    }
}
