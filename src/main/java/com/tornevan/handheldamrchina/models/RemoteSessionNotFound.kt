/*
 * Exception thrown by Session.init when the server reports the session gone.
 */
package com.tornevan.handheldamrchina.models

class RemoteSessionNotFound: Exception()
