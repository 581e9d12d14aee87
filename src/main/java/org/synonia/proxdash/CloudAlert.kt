/*
 * Serializable alert message whose severity defaults to "info" and whose text defaults to empty.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class CloudAlert(
    val sev: String = "info",
    val msg: String = "",
)
