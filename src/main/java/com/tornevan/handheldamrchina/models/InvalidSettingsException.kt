/*
 * Exception for invalid settings, carrying a message that describes the problem.
 */
package com.tornevan.handheldamrchina.models

class InvalidSettingsException(message: String): Exception(message)
