package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Ergebnis eines Jobs: fertig, Erfolg (ok), Ausgabetext (text) bzw.
 * Fehlermeldung (fehler) und der Zustand (zustand).
 */
@Serializable
data class JobResult(
    val fertig: Boolean = false,
    val ok: Boolean = false,
    val text: String = "",
    val fehler: String = "",
    val zustand: String = ""
)
