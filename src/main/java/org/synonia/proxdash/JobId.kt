package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Internal to the app; a missing id decodes as an empty string.
 */
@Serializable
internal data class JobId(val id: String = "")
