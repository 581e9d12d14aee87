package org.synonia.proxdash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun Kennzahl(
    name: String,
    wert: String,
    modifier: Modifier = Modifier,
    einheit: String = "",
    hinweis: String = "",
    anteil: Float? = null,
    ohneLinie: Boolean = false,
    daten: List<List<Double>>? = null,
) = Karte(modifier, PaddingValues(horizontal = 14.dp, vertical = 11.dp)) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (anteil != null) {
                Donut(anteil, linie)
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) makes the name take up the squeeze, so the donut and hint keep their
            // width and the name is cut with an ellipsis first.
            Text(
                name, color = leise, fontSize = 11.sp,
                letterSpacing = 0.8.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            if (hinweis.isNotEmpty()) {
                Text(hinweis, color = leise, fontSize = 11.sp,
                    modifier = Modifier.padding(start = 8.dp),
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        if (daten != null) {
            SparklineKarte(daten, ohneLinie)
        }
        // The gap above the value is 6 dp when a sparkline sits above it, otherwise 8 dp. The
        // value's weight with fill = false means it is measured after the unit and only takes the
        // width it needs. The unit therefore always keeps its room and sits right after the
        // number, not at the far edge.
        Row(verticalAlignment = Alignment.Bottom,
            modifier = Modifier.padding(top = if (daten != null) 6.dp else 8.dp)) {
            // Breite Anzeige (zB "1.4 von 7.0 TiB") darf auf zwei Zeilen brechen,
            // statt mit "..." abgeschnitten zu werden.
            Text(
                wert, color = hell, fontSize = 24.sp,
                fontWeight = FontWeight.Bold, fontFamily = Sans,
                maxLines = 2, modifier = Modifier.weight(1f, fill = false),
            )
            if (einheit.isNotEmpty()) {
                Text(einheit, color = leise, fontSize = 12.sp,
                    fontWeight = FontWeight.Medium, fontFamily = Sans,
                    modifier = Modifier.padding(start = 6.dp, bottom = 3.dp))
            }
        }
    }
}

// Zeile "Bezeichnung  Wert"; ein langer Wert umbricht, statt abzuschneiden.
@Composable
fun Angabe(name: String, wert: String, farbe: Color = body, ohneLinie: Boolean = false) {
    // SpaceBetween pushes the value to the right edge while both fit on one line. Otherwise the
    // value moves below the name with a 2 dp gap.
    FlowRow(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(name, color = leise, fontSize = 14.sp, maxLines = 1,
            modifier = Modifier.padding(end = 16.dp))
        Text(wert, color = farbe, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
    if (!ohneLinie) HorizontalDivider(color = linie)
}

// Zeile mit Name, belegt/gesamt und einem Fortschrittsbalken.
@Composable
fun Speicherzeile(name: String, belegt: Long?, gesamt: Long?) {
    val anteil = frac(belegt, gesamt)
    Column(Modifier.padding(vertical = 7.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, color = body, fontSize = 14.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text("${fmtBytes(belegt)} von ${fmtBytes(gesamt)}", color = leise, fontSize = 12.sp,
                maxLines = 1, modifier = Modifier.padding(start = 10.dp))
        }
        Fortschritt(anteil, Modifier.padding(top = 6.dp))
    }
}

/**
 * The locale is fixed so the output does not follow the device setting. "%.0f" drops all decimals
 * and rounds half up, so 42.5 gives "43" and 7.2 gives "7".
 */
fun prozent(v: Double): String = String.format(Locale.GERMANY, "%.0f", v)
