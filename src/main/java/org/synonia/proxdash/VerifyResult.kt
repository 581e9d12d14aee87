/*
 * Carries a verification outcome that kotlinx.serialization encodes and decodes.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input with absent keys.
 */
@Serializable
data class VerifyResult(
    val ok: Boolean = false,
    val token: String = "",
    val expires: Long = 0L,
    val user: String? = null
)
