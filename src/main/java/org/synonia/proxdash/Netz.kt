/*
 * Serializable pair of interface and open-port lists; either list missing from input decodes as
 * empty.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class Netz(
    val schnittstellen: List<Iface> = emptyList(),
    val horcht: List<OpenPort> = emptyList(),
)
