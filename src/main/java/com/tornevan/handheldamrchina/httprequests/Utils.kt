/*
 * hasFile makes HttpClient.post choose multipart, and getMimeType maps a path's extension to a
 * MIME type through MimeTypeMap, with json mapped directly.
 */
package com.tornevan.handheldamrchina.httprequests

import android.webkit.MimeTypeMap
import java.io.File

fun hasFile(lst: List<Pair<String, Any?>>?): Boolean {
    if (lst == null) return false
    return lst.any { it.second is File }
}

fun getMimeType(path: String): String? {
    return if (path.endsWith(".chunk")) {
        // Strip the ".<index>.chunk" suffix to get the original file extension
        MimeTypeMap.getFileExtensionFromUrl(path.replace(Regex("\\.[0-9]+\\.chunk\$"), ""))
    } else {
        MimeTypeMap.getFileExtensionFromUrl(path)
    }.let {
        if (it == "json") "application/json"
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
    }
}
