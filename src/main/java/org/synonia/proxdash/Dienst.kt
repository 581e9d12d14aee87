/*
 * Serializable service record; missing fields decode to empty strings, text to null.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class Dienst(
    val name: String = "",
    val aktiv: String = "",
    val unter: String = "",
    val text: String? = null,
)
