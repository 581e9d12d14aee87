/*
 * Serializable chart metadata: only id is required, while title and unit default to empty.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class ChartInfo(
    val id: String,
    val title: String = "",
    val unit: String = "",
)
