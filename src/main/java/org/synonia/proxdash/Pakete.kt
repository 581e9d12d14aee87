/*
 * Serializable status record: absent counts and name decode as null, absent flags as false.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class Pakete(
    val verwalter: String? = null,
    val offen: Int? = null,
    val sicherheit: Int? = null,
    val neustart_noetig: Boolean = false,
    val automatik: Boolean = false,
)
