/*
 * Serializable error body whose optional detail decodes to null when the field is missing.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class ErrBody(val detail: String? = null)
