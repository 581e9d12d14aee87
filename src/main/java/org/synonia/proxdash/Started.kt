package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Internal to the app; a missing id field does not fail decoding.
 */
@Serializable internal data class Started(val id: String = "")
