/*
 * Exception carrying the maximum character count that an input exceeded.
 */
package com.tornevan.handheldamrchina.models

class CharLengthGreaterThanMaxException(val maxLength: Int) : Exception()
