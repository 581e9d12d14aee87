package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Eine bereitliegende Agent-Fassung: [version] (leer = keine) und [grund], warum sie nicht
 * von selbst eingespielt wird (z.B. "melden").
 */
@Serializable
data class UpdateStand(
    val version: String = "",
    val grund: String? = null,
)
