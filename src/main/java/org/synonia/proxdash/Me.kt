/*
 * Serializable record of three optional text fields.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when any key is missing.
 */
@Serializable
data class Me(
    val user: String? = null,
    val name: String? = null,
    val email: String? = null,
)
