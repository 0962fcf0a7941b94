/*
 * Exception carrying the minimum integer value that an input fell below.
 */
package com.tornevan.handheldamrchina.models

class IntLessThanMinException(val minVal: Int) : Exception()
