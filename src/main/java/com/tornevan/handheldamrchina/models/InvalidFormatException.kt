/*
 * Exception for a badly formatted input, optionally carrying a sample format.
 */
package com.tornevan.handheldamrchina.models

class InvalidFormatException(val sampleFormat: String? = null) : Exception()
