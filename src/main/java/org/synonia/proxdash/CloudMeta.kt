package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Präsenzdaten einer Cloud. [art] ist der Darstellungs-Codename,
 * standardmäßig «pve».
 */
@Serializable
data class CloudMeta(
    val label: String = "",
    val agent: String = "",
    val art: String = "pve",
    val ts: Long = 0L,
)
