/*
 * Account profile for kotlinx.serialization; all fields have defaults, so absent keys still
 * decode.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Only bild and einladungen are non-null, defaulting to empty text and zero.
 */
@Serializable
data class KontoMe(
    val email: String? = null,
    val name: String? = null,
    val seit: Long? = null,
    val gesehen: List<String>? = null,
    val bild: String = "",
    val einladungen: Int = 0,
)
