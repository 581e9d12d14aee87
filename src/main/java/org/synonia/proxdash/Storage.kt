/*
 * Serializable record of one named storage with type, active flag and sizes.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Fields missing when decoding take their defaults: null, or false for active.
 */
@Serializable
data class Storage(
    val name: String,
    val type: String? = null,
    val active: Boolean = false,
    val used: Long? = null,
    val total: Long? = null
)
