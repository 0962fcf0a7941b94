/*
 * Exception that wraps any failure to locate or parse a script.
 */
package com.tornevan.handheldamrchina.models

class ScriptError: Exception()
