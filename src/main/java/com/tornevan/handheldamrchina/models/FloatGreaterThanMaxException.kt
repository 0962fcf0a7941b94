/*
 * Exception carrying the maximum float value that an input exceeded.
 */
package com.tornevan.handheldamrchina.models

class FloatGreaterThanMaxException(val maxVal: Float) : Exception()
