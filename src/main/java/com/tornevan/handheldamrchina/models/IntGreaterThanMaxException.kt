/*
 * Exception carrying the maximum integer value that an input exceeded.
 */
package com.tornevan.handheldamrchina.models

class IntGreaterThanMaxException(val maxVal: Int) : Exception()
