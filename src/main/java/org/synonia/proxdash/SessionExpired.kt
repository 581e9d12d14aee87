package org.synonia.proxdash

/** Thrown when the session has expired and the user has to sign in again. */
class SessionExpired : Exception("Sitzung abgelaufen – bitte neu anmelden")
