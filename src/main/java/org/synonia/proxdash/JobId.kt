package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Private to this file; a missing id decodes as an empty string.
 */
@Serializable
private data class JobId(val id: String = "")
