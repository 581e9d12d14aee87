/*
 * Serializable alert payload; every field has a default, so decoding tolerates omitted fields.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class PushAlert(
    val v: Int = 1,
    val type: String = "alert",
    val t: Long = 0,
    val title: String = "",
    val sev: String = "info",
    val body: String = "",
    val alerts: List<CloudAlert> = emptyList(),
)
