/*
 * Serializable name and temperature reading; fields absent from input fall back to their declared
 * defaults.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class NvmeTemp(
    val name: String = "",
    val temp: Double = 0.0,
)
