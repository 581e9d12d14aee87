package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Zustand der Konsole: Zustand, Fehlertext, eph/sig, Zeitpunkt ([seit])
 * und die zugehörigen Datenzeilen.
 */
@Serializable
internal data class ConsoleState(
    val zustand: String = "",
    val fehler: String = "",
    val eph: String = "",
    val sig: String = "",
    val seit: Int = 0,
    val daten: List<String> = emptyList(),
)
