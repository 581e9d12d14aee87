/*
 * Serializable six-field record; absent keys decode to empty strings or null defaults.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class Behaelter(
    val name: String = "",
    val image: String = "",
    val status: String = "",
    val text: String? = null,
    val gesund: String? = null,
    val seit: Long? = null,
)
