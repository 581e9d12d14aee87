/*
 * Defines a light and a dark colour palette and exposes each colour role as a top-level token
 * whose getter reads `Look.p` on every access, so the tokens always return whatever palette
 * `Look.p` holds at that moment. `ProxDashTheme` packs these tokens into a Material 3 colour
 * scheme, choosing the dark or light builder by `Look.dark`, and wraps the UI in `MaterialTheme`.
 */
package org.synonia.proxdash

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ─── Theme ─────────────────────────────────────────────────────────────
// Zwei Paletten — Farbe wird über Tokens vergeben, die je nach Look.dark
// aus der hellen oder der dunklen Palette gelesen werden.

// Helle Palette
internal val LightPalette = Palette(
        bg     = Color(0xFFF6F6F4), surface  = Color(0xFFFFFFFF), raised = Color(0xFFEFEFEC),
        line   = Color(0x1A000000), track    = Color(0xFFE4E4E0),
        ink    = Color(0xFF17191C), body     = Color(0xFF2B2E33), muted  = Color(0xFF6A6F77),
        accent = Color(0xFFE55A12), green    = Color(0xFF1F9D61), red    = Color(0xFFD13438),
        amber  = Color(0xFFB86E00), off      = Color(0xFFB4B8BE), bar    = Color(0xFF3A3E44),
        chart  = listOf(Color(0xFF1F2328), Color(0xFFA3A7AD), Color(0xFFE55A12),
                        Color(0xFF5F6670), Color(0xFFC9CCD1))
)

// Dunkle Palette
internal val DarkPalette = Palette(
        bg     = Color(0xFF111213), surface  = Color(0xFF1A1B1D), raised = Color(0xFF242527),
        line   = Color(0x14FFFFFF), track    = Color(0xFF303236),
        ink    = Color(0xFFF2F2F0), body     = Color(0xFFE2E2DF), muted  = Color(0xFF9B9EA4),
        accent = Color(0xFFF2661F), green    = Color(0xFF3ECF8E), red    = Color(0xFFE5484D),
        amber  = Color(0xFFF0A23A), off      = Color(0xFF5A5E66), bar    = Color(0xFFC9CBCF),
        chart  = listOf(Color(0xFFEDEDEA), Color(0xFF7C8087), Color(0xFFF2661F),
                        Color(0xFFA9ADB3), Color(0xFF55595F))
)

// Flächentöne & Linien (getrennt, damit Karten auf dem Grund liegen)
val bg get() = Look.p.bg           // App-Grund
/**
 * These are `get()` properties rather than stored vals, so no colour is captured when the file
 * loads. A caller that reads `flaeche` after `Look.p` changes gets the new palette's `surface`.
 */
val flaeche get() = Look.p.surface   // Karte / Karten-Oberfläche
val flaecheHoch get() = Look.p.raised    // zweite Stufe
val linie get() = Look.p.line
val spur get() = Look.p.track     // "aktive Fläche"-Tönung

// Akzent & Status
val ink get() = Look.p.ink         // Headline / Header
val body get() = Look.p.body        // Lauftext
val leise get() = Look.p.muted    // Sekundär / Labels
/**
 * The name stands for a role, not a fixed hue: it resolves to the palette's `accent`, which is
 * `0xFFE55A12` in the light palette and `0xFFF2661F` in the dark one.
 */
val orange get() = Look.p.accent // EINZIGER Akzent = CTA / Hervorhebung (rein)
val green get() = Look.p.green // Marken-Grün
val red get() = Look.p.red
val amber get() = Look.p.amber
val off get() = Look.p.off
// Indikator-Füllung für Balken/Punkte
val bar get() = Look.p.bar

/** Kategorische Diagrammfarben. */
val chartColors: List<Color> get() = Look.p.chart

@Composable
fun ProxDashTheme(content: @Composable () -> Unit) {
    // Both branches take their colours from the same tokens, so `Look.dark` only selects the
    // builder, and with it the Material defaults for roles not set here. The branches differ in
    // one role: `surfaceContainerHigh` is `flaecheHoch` when dark but `flaeche` when light.
    val colors = if (Look.dark) darkColorScheme(primary = orange, onPrimary = Color.White, secondary = green,          // CTA = Akzent, Sekundär = grün
            background = bg, onBackground = body, surface = flaeche, onSurface = body,
            surfaceVariant = flaecheHoch, onSurfaceVariant = leise,
            error = red, outline = leise, outlineVariant = spur,
            surfaceContainer = flaeche, surfaceContainerHigh = flaecheHoch,
            surfaceContainerHighest = flaecheHoch, surfaceContainerLow = flaeche, surfaceContainerLowest = flaeche)
            else lightColorScheme(primary = orange, onPrimary = Color.White, secondary = green,          // CTA = Akzent, Sekundär = grün
            background = bg, onBackground = body, surface = flaeche, onSurface = body,
            surfaceVariant = flaecheHoch, onSurfaceVariant = leise,
            error = red, outline = leise, outlineVariant = spur,
            surfaceContainer = flaeche, surfaceContainerHigh = flaeche,
            surfaceContainerHighest = flaecheHoch, surfaceContainerLow = flaeche, surfaceContainerLowest = flaeche)
    // Composables inside `content` should read these roles through `MaterialTheme.colorScheme`, so
    // the whole tree uses the scheme built above.
    MaterialTheme(colorScheme = colors, typography = Typo, content = content)
}
