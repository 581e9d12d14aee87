/*
 * Draws one metric card: a small label, then one bottom-aligned row with the large value, an
 * optional unit and an optional sparkline pushed to the right edge, then an optional progress bar
 * and an optional footer line. Every part except the label and value depends on its argument: the
 * unit and footer appear only when non-empty, the sparkline and bar only when non-null.
 */
package org.synonia.proxdash

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Kennzahl auf einen Blick: Name, Wert mit Einheit, optional Sparkline,
 *  Anteil als Balken und eine Unterzeile. */
@Composable
private fun Kennzahl(name: String, wert: String, einheit: String, unter: String, anteil: Float? = null, gut: Boolean = false, trend: List<List<Double>>? = null) = Karte {
    Text(name, color = leise, fontSize = 12.5.sp)
    Row(verticalAlignment = Alignment.Bottom) {
        // The value is held to one line so that a long number cannot make the row taller and push
        // the sparkline out of line.
        Text(wert, color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = Kopf, letterSpacing = (-0.6).sp, lineHeight = 30.sp,
            maxLines = 1)
        if (einheit.isNotEmpty()) Text(einheit, color = leise, fontSize = 13.sp,
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp), maxLines = 1)
        // The weighted spacer takes up all the free width, so the sparkline always sits at the
        // right edge whatever the length of the value.
        Spacer(Modifier.weight(1f))
        if (trend != null) Sparkline(points = trend, color = chartColors[0], modifier = Modifier.padding(bottom = 6.dp).size(width = 58.dp, height = 20.dp))
    }
    if (anteil != null) {
        // The gut flag matters only when a share is given; it then passes the bar colour, and
        // otherwise Fortschritt uses its own default colour.
        if (gut) Fortschritt(anteil, Modifier.padding(top = 6.dp), bar)
        else Fortschritt(anteil, Modifier.padding(top = 6.dp))
    }
    // The footer is cut with an ellipsis rather than wrapped, so cards in a row stay the same
    // height.
    if (unter.isNotEmpty()) Text(unter, color = leise, fontSize = 11.5.sp, modifier = Modifier.padding(top = 6.dp),
        maxLines = 1, overflow = TextOverflow.Ellipsis)
}
