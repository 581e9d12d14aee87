/*
 * Serializable pairing result; missing fields decode as not ok, with no user.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class PairResult(
    val ok: Boolean = false,
    val user: String? = null,
)
