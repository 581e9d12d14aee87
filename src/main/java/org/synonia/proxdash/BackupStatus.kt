/*
 * Defines a serializable record of job status, with progress numbers and lists of finished entries
 * and error strings.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key; missing lists become
 * empty, and missing numbers become zero or null.
 */
@Serializable
data class BackupStatus(
    val job: String? = null,
    val gaeste: Int = 0,
    val storage: String? = null,
    val zeitplan: String? = null,
    val laeuft: Boolean = false,
    val state: String? = null,
    val fortschritt: Double = 0.0,
    val aktuell: String? = null,
    val aktuell_prozent: Int? = null,
    val geschwindigkeit_mbs: Double? = null,
    val laufzeit: String? = null,
    val erledigt: List<BackupDone> = emptyList(),
    val fehler: List<String> = emptyList(),
    val letzter_ok: Boolean? = null
)
