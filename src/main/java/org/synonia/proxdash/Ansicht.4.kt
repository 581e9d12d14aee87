package org.synonia.proxdash

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Weights 600, 700 and 800; the title asks for 800 (ExtraBold).
 */
private val Kopf: FontFamily = FontFamily(
    schnitt(R.font.plus_jakarta, 600),
    schnitt(R.font.plus_jakarta, 700),
    schnitt(R.font.plus_jakarta, 800),
)

/** "Menschen" als Vektorzeichnung. */
private val ZeichenGaeste: ImageVector =
    ImageVector.Builder("gaeste", 24.dp, 24.dp, 24f, 24f).apply {
      // Two figures: the first at x 9.5 with head radius 3, the second at 15.5 with radius 2.7.
      // Their shoulders span tx ± 6 (3.5–15.5 and 9.5–21.5), so they overlap.
      for (a in 0..1) {
        val tx = if (a == 0) 9.5f else 15.5f
        val r = if (a == 0) 3f else 2.7f
        val gedeckt = SolidColor(Color.Black)
        // Kopf
        path(fill = gedeckt) {
          moveTo(tx + r, 8f)
          // Two arcs of half a circle each close a full circle of radius r around (tx, 8). A
          // single arc whose start and end are the same point would draw nothing.
          arcTo(r, r, 0f, true, true, tx - r, 8f)
          arcTo(r, r, 0f, true, true, tx + r, 8f)
          close()
        }
        // Schultern/Rumpf
        path(fill = gedeckt) {
          moveTo(tx + 6f, 18f)
          // Control points at y 14 lift the shoulder curve to y 15 at its middle, with both ends
          // at 18.
          curveTo(tx + 6f, 14f, tx - 6f, 14f, tx - 6f, 18f)
          // den Schlitz zwischen den Zeichen füllen, damit nichts reisst
          horizontalLineTo(tx - 1.5f); lineTo(tx - 0.4f, 19.4f)
          lineTo(tx + 0.4f, 19.4f);    horizontalLineTo(tx + 1.5f)
          lineTo(tx + 6f, 18f)
          close()
        }
      }
    }.build()

@Composable
fun Kopfleiste(titel: String, unter: String, color: Color?, zurueck: Boolean, kuerzel: String, onWahl: () -> Unit, onKonto: () -> Unit, marke: String? = null, bild: ImageBitmap? = null) {
  Row(
    Modifier.fillMaxWidth().background(bg)
      .windowInsetsPadding(WindowInsets.statusBars)
      .padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Standort-Zone (Pfeil + Zeichen + Titel). Der Knopf dehnt sie zu einem
    // breiten Antipp-Ziel; ohne Zurück-Stufe ist sie kein Knopf.
    Row(
      Modifier.weight(1f).tourziel("kopf").clip(RoundedCornerShape(12.dp))
        .clickable(enabled = zurueck, onClick = onWahl),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (zurueck) Icon(Icons.AutoMirrored.Filled.ArrowBack, "Alle Standorte",
        Modifier.padding(end = 10.dp).size(22.dp), tint = leise)

      // Markenzeichen – feste Größe
      Markenzeichen(arrayOf(marke), ZeichenGaeste, 44)
      Spacer(Modifier.width(13.dp))
      // The weight gives the text only the width left over, so a long title ends in an ellipsis
      // and the account picture stays in view.
      Column(Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(titel, Modifier.weight(1f),
            color = ink, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold,
            fontFamily = Kopf, letterSpacing = (-0.5).sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
          // The spacer sits in the same branch, so there is no gap when color is null.
          if (color != null) { Punkt(color, 7); Spacer(Modifier.width(7.dp)) }
          Text(unter, color = leise, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
      }
    }
    Spacer(Modifier.width(12.dp))
    // This sits outside the clickable zone, so a tap here calls onKonto and never onWahl.
    Kontobild(kuerzel, bild, 40, onKonto)
  }
}
