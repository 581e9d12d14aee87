/*
 * Serializable labelled series whose points are lists of doubles, empty by default.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class ChartSeries(
    val label: String = "",
    val points: List<List<Double>> = emptyList(),
)
