/*
 * Signals a failed upload, which UploadManager catches to queue the prompt again.
 */
package com.tornevan.handheldamrchina.uploader

class UploadException(msg: String?) : Exception(msg)
