package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Private to this file; a missing id field does not fail decoding.
 */
@Serializable private data class Started(val id: String = "")
