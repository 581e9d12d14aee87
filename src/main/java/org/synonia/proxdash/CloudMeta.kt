package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Pr&auml;senzdaten einer Cloud. [art] ist der Darstellungs-Codename,
 * standardm&auml;&szlig;ig &laquo;pve&raquo;.
 */
@Serializable
data class CloudMeta(
    val label: String = "",
    val agent: String = "",
    val art: String = "pve",
    val ts: Long = 0L,
)
