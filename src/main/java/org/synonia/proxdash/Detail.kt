package org.synonia.proxdash

import kotlinx.serialization.Serializable

/** Antwortkörper mit optionalem Feld {"detail": "…"}. */
@Serializable
internal data class Detail(val detail: String? = null)
