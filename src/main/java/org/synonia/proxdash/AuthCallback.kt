package org.synonia.proxdash

// Callback-Parameter (code, state, error)
data class AuthCallback(val code: String?, val state: String?, val error: String?)
