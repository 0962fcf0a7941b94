/*
 * Exception carrying the minimum character count that an input fell short of.
 */
package com.tornevan.handheldamrchina.models

class CharLengthLessThanMinException(val minLength: Int) : Exception()
