package org.synonia.proxdash

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------- Bausteine ----------------

@Composable
fun Karte(modifier: Modifier = Modifier, pad: PaddingValues = PaddingValues(16.dp), content: @Composable ColumnScope.() -> Unit) {
    // The same shape clips the background and draws the border. Padding comes last, so content
    // sits inside the border.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(flaeche)
            .border(1.dp, linie, RoundedCornerShape(14.dp))
            .padding(pad), content = content
    )
}

@Composable
fun Kartentitel(text: String, sub: String? = null) {
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight keeps the subtitle flush right.
        Text(text, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        if (sub != null) Text(sub, color = leise, fontSize = 12.sp)
    }
}

/**
 * From 0.9 the colour is red, from 0.8 it is amber, and below that it is bar. NaN fails both
 * checks and falls to bar.
 */
fun ampel(anteil: Float): Color = when {
    anteil >= 0.9f -> red
    anteil >= 0.8f -> amber
    else -> bar
}

/** Horizontaler Füllbalken. Farbe nach Schwellen, wenn nicht explizit gesetzt. */
@Composable
fun Fortschritt(f: Float, modifier: Modifier = Modifier, col: Color = ampel(f)) {
    Canvas(modifier.fillMaxWidth().height(6.dp)) {
        val r = CornerRadius(size.height / 2)
        drawRoundRect(spur, cornerRadius = r)
        val frac = f.coerceIn(0f, 1f)
        // Bars are skipped below half a percent. Otherwise the width is at least the bar height,
        // so a small share still shows as a round dot. For example, 1% of 200 px gives 2 px, which
        // is widened to 6 px.
        if (frac >= 0.005f) drawRoundRect(col, size = androidx.compose.ui.geometry.Size(maxOf(size.height, size.width * frac), size.height), cornerRadius = r)
    }
}

/** Kleiner Status-Punkt. */
@Composable
fun Punkt(farbe: Color, groesse: Int = 8) {
    Box(Modifier.size(groesse.dp).clip(CircleShape).background(farbe))
}
