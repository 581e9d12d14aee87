package org.synonia.proxdash

// Lade-/Fehler-Zustand einer Anfrage.
data class Load<T>(val data: T? = null, val error: String? = null, val loading: Boolean = true)
