/*
 * Exception with no payload, for an input that was left empty.
 */
package com.tornevan.handheldamrchina.models

class InputEmptyException: Exception()
