/*
 * Serializable record of one open port: its address, an optional service name and a public flag.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class OpenPort(
    val port: Int = 0,
    val adresse: String = "",
    val dienst: String? = null,
    val oeffentlich: Boolean = false,
)
