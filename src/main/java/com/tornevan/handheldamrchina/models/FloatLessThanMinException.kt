/*
 * Exception carrying the minimum float value that an input fell below.
 */
package com.tornevan.handheldamrchina.models

class FloatLessThanMinException(val minVal: Float) : Exception()
