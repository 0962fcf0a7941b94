/*
 * Exception thrown by getPrompt once no prompt in the session is in the NEW state.
 */
package com.tornevan.handheldamrchina.models

class SessionAlreadyCompleted: Exception()
