/*
 * Small Compose building blocks that the cards share, all drawn in the common theme colours such
 * as orange, leise, linie and chartColors. Sparkline scales a list of [x, y] points onto its
 * canvas, and SparklineKarte places one in a fixed 30 dp strip above an optional baseline. Donut
 * draws a grey track circle and then a coloured arc whose length and ampel colour come from a 0..1
 * fraction. SearchField and Toggle wrap BasicTextField and Switch in the card style.
 * ContainerInhaltBlock hands the container matches to AnsichtContainerInhaltKarte.
 */
package org.synonia.proxdash

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Kleiner Verlauf ohne Achsen; Punkte als [x, y], nur der Wert zählt für die Höhe. */
@Composable
fun Sparkline(points: List<List<Double>>, color: Color, modifier: Modifier = Modifier) {
    // Entries with fewer than two numbers are dropped. The remaining ones keep their order, and
    // this order is what decides the x range below.
    val pts = points.filter { it.size >= 2 }
    Canvas(modifier) {
        // Fewer than two points give no line.
        if (pts.size < 2) return@Canvas
        // The x range is taken from the first and last point, so the points are expected in
        // ascending x order. The y range comes from the minimum and maximum over all points.
        val xmin = pts.first()[0]; val xmax = pts.last()[0]
        val ymin = pts.minOf { it[1] }; val ymax = pts.maxOf { it[1] }
        val breite = size.width; val hoehe = size.height
        val p = Path()
        // Each x is scaled to the width, with the divisor held at 1e-9 or more in case every x is
        // equal. Each y is flipped because canvas y grows downward. Example: points [0,1] and
        // [10,3] on a 100×30 canvas map to (0,30) and (100,0).
        pts.forEachIndexed { i, q ->
            val x = ((q[0] - xmin) / (xmax - xmin).coerceAtLeast(1e-9)).toFloat() * breite
            // A flat series sits in the middle.
            val y = if (ymax - ymin < 1e-9) hoehe / 2 else hoehe - ((q[1] - ymin) / (ymax - ymin)).toFloat() * hoehe
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        // The 1.6 dp line width is converted to pixels for this density, and round caps and joins
        // smooth the corners.
        drawPath(p, color, style = Stroke(1.6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** Verlauf über die ganze Kartenbreite, mit Grundlinie, außer bei [ohneLinie]. */
@Composable
fun SparklineKarte(daten: List<List<Double>>, ohneLinie: Boolean = false) {
    // The box is a fixed 30 dp high. The divider is aligned to its bottom edge as a baseline, and
    // the sparkline fills the same box over it.
    Box(Modifier.fillMaxWidth().padding(top = 10.dp).height(30.dp)) {
        if (!ohneLinie) HorizontalDivider(Modifier.align(Alignment.BottomCenter), color = linie)
        // Every card sparkline uses the first chart colour.
        Sparkline(daten, chartColors[0], Modifier.fillMaxSize())
    }
}

/** Ring mit Anteil 0..1; der Bogen in der Ampelfarbe, der Rest in [spurFarbe]. */
@Composable
fun Donut(anteil: Float, spurFarbe: Color, groesse: Int = 30) {
    Canvas(Modifier.size(groesse.dp)) {
        // Both arcs are inset by half the stroke width and shrunk by one full width, so the 4 dp
        // stroke stays inside the canvas.
        val dicke = 4.dp.toPx()
        val stil = Stroke(dicke, cap = StrokeCap.Round)
        val rand = Offset(dicke / 2, dicke / 2)
        val flaeche = androidx.compose.ui.geometry.Size(size.width - dicke, size.height - dicke)
        // The full 360° track is drawn first, so the value arc is painted over it.
        drawArc(spurFarbe, 0f, 360f, false, rand, flaeche, style = Stroke(dicke))
        // The fraction is clamped before use, and at zero no arc is drawn. The arc starts at -90°,
        // which is the top, and runs clockwise. Example: 0.25 sweeps 90°, from twelve to three
        // o'clock, in the colour ampel(0.25).
        val f = anteil.coerceIn(0f, 1f)
        if (f > 0f) drawArc(ampel(f), -90f, 360f * f, false, rand, flaeche, style = stil)
    }
}

/** Suchfeld im Stil der Karten. */
@Composable
fun SearchField(wert: String, platzhalter: String, modifier: Modifier = Modifier, onChange: (String) -> Unit) {
    BasicTextField(
        value = wert, onValueChange = onChange, singleLine = true,
        textStyle = TextStyle(color = body, fontSize = 13.5.sp),
        cursorBrush = SolidColor(orange),
        modifier = modifier,
        decorationBox = { feld ->
            Row(
                Modifier.clip(RoundedCornerShape(12.dp)).background(flaeche)
                    .border(1.dp, linie, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Search, null, Modifier.size(18.dp), tint = leise)
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the text everything left of the icon. The placeholder and the
                // field share this Box, so the placeholder sits under the cursor.
                Box(Modifier.weight(1f)) {
                    // The placeholder shows only while the field is empty.
                    if (wert.isEmpty()) Text(platzhalter, color = leise, fontSize = 13.5.sp)
                    // The inner field must be composed here, or no text would show and no input
                    // would be taken.
                    feld()
                }
            }
        },
    )
}

/** Schalter in den Farben des Themas. */
@Composable
fun Toggle(an: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    // Passing enabled = false greys the switch out and stops onChange from being called.
    Switch(
        checked = an, onCheckedChange = onChange, enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White, checkedTrackColor = orange, checkedBorderColor = orange,
            uncheckedThumbColor = leise, uncheckedTrackColor = spur, uncheckedBorderColor = linie,
        ),
    )
}

/** Die Zeilen der gefundenen Container innerhalb einer Karte. */
@Composable
fun ColumnScope.ContainerInhaltBlock(treffer: List<Behaelter>, onWahl: (Behaelter) -> Unit) {
    // An AnsichtContainerInhaltKarte is built from the matches and the callback, and its invoke is
    // called inside this ColumnScope.
    with(AnsichtContainerInhaltKarte(treffer, onWahl)) { invoke() }
}
