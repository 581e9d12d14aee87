/*
 * Serializable store record; usage figures default to null when absent from input.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class PbsStore(
    val store: String,
    val used: Long? = null,
    val total: Long? = null,
    val avail: Long? = null,
    val dedup: Double? = null,
)
