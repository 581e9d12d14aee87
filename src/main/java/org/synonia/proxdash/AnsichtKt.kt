package org.synonia.proxdash

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Plus Jakarta für Überschriften, Inter für den übrigen Text. */
val Kopf = FontFamily(
    schnitt(R.font.plus_jakarta, 600),
    schnitt(R.font.plus_jakarta, 700),
    schnitt(R.font.plus_jakarta, 800),
)

val Schrift = FontFamily(
    schnitt(R.font.inter, 400),
    schnitt(R.font.inter, 500),
    schnitt(R.font.inter, 600),
    schnitt(R.font.inter, 700),
)

/**
 * The same number sets the matching weight and the variable-font axis, so the chosen style and the
 * drawn weight agree.
 */
private fun schnitt(res: Int, gewicht: Int) = Font(
    res, weight = FontWeight(gewicht),
    variationSettings = FontVariation.Settings(FontVariation.weight(gewicht))
)

/**
 * Replaces the letter spacing of the Material defaults.
 */
private val eng = 0.sp

val Typo = run {
    val basis = Typography()
    basis.copy(
        displayLarge = basis.displayLarge.copy(fontFamily = Schrift),
        displayMedium = basis.displayMedium.copy(fontFamily = Schrift),
        displaySmall = basis.displaySmall.copy(fontFamily = Schrift),
        headlineLarge = basis.headlineLarge.copy(fontFamily = Kopf),
        headlineMedium = basis.headlineMedium.copy(fontFamily = Kopf),
        headlineSmall = basis.headlineSmall.copy(fontFamily = Kopf),
        titleLarge = basis.titleLarge.copy(fontFamily = Kopf),
        titleMedium = basis.titleMedium.copy(fontFamily = Schrift, letterSpacing = eng),
        titleSmall = basis.titleSmall.copy(fontFamily = Schrift, letterSpacing = eng),
        bodyLarge = basis.bodyLarge.copy(fontFamily = Schrift, letterSpacing = eng),
        bodyMedium = basis.bodyMedium.copy(fontFamily = Schrift, letterSpacing = eng),
        bodySmall = basis.bodySmall.copy(fontFamily = Schrift, letterSpacing = eng),
        labelLarge = basis.labelLarge.copy(fontFamily = Schrift, letterSpacing = eng),
        labelMedium = basis.labelMedium.copy(fontFamily = Schrift, letterSpacing = eng),
        labelSmall = basis.labelSmall.copy(fontFamily = Schrift, letterSpacing = eng),
    )
}

// ── Eigene Vektorsymbole (einheitliche Strichstärke, rund gespitzt)
private fun strich(name: String, vararg pfade: String): ImageVector {
    // A 24 dp size with a 24×24 viewport maps path coordinates 1:1 to dp.
    val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    for (p in pfade) {
        b.addPath(
            addPathNodes(p), stroke = SolidColor(Color.Black), strokeLineWidth = 1.9f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
        )
    }
    return b.build()
}

val ZeichenUebersicht = strich("uebersicht", "M4 5h7v7H4z", "M13 5h7v4h-7z", "M13 11h7v8h-7z", "M4 14h7v5H4z")
/**
 * A 0.01-long segment with round caps draws a dot.
 */
val ZeichenGaeste = strich("gaeste", "M4 5h16v6H4z", "M4 13h16v6H4z", "M7.5 8h.01", "M7.5 16h.01")
val ZeichenVerlauf = strich("verlauf", "M4 19V5", "M4 19h16", "M7 15l4-5 3 3 5-7")
val ZeichenSicherung = strich("sicherung", "M12 3 5 6v5.5c0 4.3 2.9 7.6 7 9.5 4.1-1.9 7-5.2 7-9.5V6z", "m9 12 2.2 2.2L15.2 10")
val ZeichenMehr = strich("mehr", "M5 7h14", "M5 12h14", "M5 17h14")
val ZeichenKiste = strich("kiste", "M12 3l8 4.5v9L12 21l-8-4.5v-9z", "M4 7.5l8 4.5 8-4.5", "M12 12v9")
val ZeichenBildschirm = strich("bildschirm", "M4 5h16v11H4z", "M9 20h6", "M12 16v4")
val ZeichenDienst = strich("dienst", "M12 8.5a3.5 3.5 0 100 7 3.5 3.5 0 000-7z",
    "M12 3v3", "M12 18v3", "M3 12h3", "M18 12h3", "M5.6 5.6l2.1 2.1", "M16.3 16.3l2.1 2.1",
    "M5.6 18.4l2.1-2.1", "M16.3 7.7l2.1-2.1")

/**
 * Trennt Befehle und Zahlen eines kompakten SVG-Pfads einheitlich durch Leerzeichen.
 */
fun normalizePath(d: String): String {
    val out = StringBuilder(d.length + 64)
    var i = 0; var zahlen = 0; var befehl = ' '
    while (i < d.length) {
        val c = d[i]
        when {
            // Each command letter restarts the argument count.
            c.isLetter() -> { out.append(c).append(' '); zahlen = 0; befehl = c; i++ }
            c == ' ' || c == ',' || c == '\n' || c == '\t' -> i++
            // Beim Bogen sind das 4. und 5. Argument einstellige Flags,
            // die auch ohne Trenner aufeinander folgen dürfen.
            (befehl == 'a' || befehl == 'A') && (zahlen % 7 == 3 || zahlen % 7 == 4) &&
                (c == '0' || c == '1') -> { out.append(c).append(' '); i++; zahlen++ }
            else -> {
                val start = i; if (c == '+' || c == '-') i++
                var punkt = false
                // A second '.' ends the number, so ".5.5" becomes ".5 .5". After an exponent,
                // punkt is set, so a later '.' starts a new number.
                while (i < d.length) {
                    val ch = d[i]
                    if (ch.isDigit()) i++
                    else if (ch == '.' && !punkt) { punkt = true; i++ }
                    else if ((ch == 'e' || ch == 'E') &&
                        i + 1 < d.length && (d[i + 1].isDigit() || d[i + 1] == '-' || d[i + 1] == '+')
                    ) { punkt = true; i += 2 }
                    else break
                }
                // If nothing was consumed, the unknown character is skipped so the loop always
                // advances.
                if (i == start) i++ else { out.append(d, start, i).append(' '); zahlen++ }
            }
        }
    }
    return out.toString()
}

/** Markenpfad als gefülltes Symbol, je Schlüssel zwischengespeichert. */
private fun markenbild(schluessel: String, m: Marke): ImageVector {
    // The key alone decides the hit, so a later call with the same key but a different Marke gets
    // the first image.
    return markenbilder.getOrPut(schluessel) {
        val b = ImageVector.Builder(schluessel, 24.dp, 24.dp, 24f, 24f)
        b.addPath(addPathNodes(normalizePath(m.pfad)), fill = SolidColor(Color.Black))
        b.build()
    }
}

private val markenbilder = mutableMapOf<String, ImageVector>()
