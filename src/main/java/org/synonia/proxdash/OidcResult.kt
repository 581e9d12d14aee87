/*
 * Serializable result record; every field has a default, so input missing those keys still
 * decodes.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
internal data class OidcResult(
    val ok:    Boolean = false,
    val neu:   Boolean = false,
    val email: String  = "",
    val name:  String  = "",
    val token: String  = "",
)
