package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Netzverkehr des eigenen Backends (/v1/traffic): je Schnittstelle die Zähler in Bytes.
 * Absent keys decode to an empty list.
 */
@Serializable
data class Traffic(
    val schnittstellen: List<Iface> = emptyList(),
)
