/*
 * Serializable challenge outcome holding a success flag and a nonce; absent fields decode to their
 * defaults.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable data class ChallengeResult(val ok: Boolean = false, val nonce: String = "")
