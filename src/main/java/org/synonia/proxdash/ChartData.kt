/*
 * Serializable chart description made of identifying text fields plus a list of ChartSeries.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any of these fields.
 */
@Serializable
data class ChartData(
    val id: String = "",
    val title: String = "",
    val unit: String = "",
    val range: String = "",
    val series: List<ChartSeries> = emptyList(),
)
