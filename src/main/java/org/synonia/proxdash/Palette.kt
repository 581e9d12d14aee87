/*
 * Bundles a fixed set of Compose colors with a list of chart colors.
 */
package org.synonia.proxdash

import androidx.compose.ui.graphics.Color

/**
 * A plain class, not a data class, so palettes compare by identity and have no copy().
 */
class Palette(
    val bg: Color, val surface: Color, val raised: Color, val line: Color, val track: Color,
    val ink: Color, val body: Color, val muted: Color,
    val accent: Color, val green: Color, val red: Color, val amber: Color, val off: Color,
    val bar: Color,
    val chart: List<Color>,
)
