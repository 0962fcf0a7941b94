@file:JvmName("HttpClientKt")

package com.tornevan.handheldamrchina.httprequests

const val API_VERSION = "v6"
const val URL = "https://collect.example/amr/"
/**
 * Joined with no separator, giving ".../amr/v6"; endpoint paths must start with a slash.
 */
const val BASE_URL = "$URL$API_VERSION"
