/*
 * Serializable group record keyed by id; when decoding, any omitted field except id falls back to
 * zero or null.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class PbsGroup(
    val id: String,
    val count: Int = 0,
    val last: Long = 0L,
    val size: Long = 0L,
    val verify: String? = null,
)
