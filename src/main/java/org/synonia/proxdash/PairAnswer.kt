/*
 * Serializable pairing answer whose fields all have defaults, so a payload missing any of them
 * still decodes.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
internal data class PairAnswer(
    val fertig: Boolean = false,
    val ok: Boolean = false,
    val agent_pub: String = "",
    val mac: String = "",
    val fehler: String = "",
)
