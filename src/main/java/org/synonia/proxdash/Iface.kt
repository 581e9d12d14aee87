/*
 * Serializable record in which every field has a default, so absent keys still decode.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class Iface(
    val name: String = "",
    val zustand: String? = null,
    val rx: Long = 0,
    val tx: Long = 0,
    val adressen: List<String> = emptyList(),
)
