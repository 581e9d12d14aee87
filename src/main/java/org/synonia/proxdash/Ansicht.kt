package org.synonia.proxdash

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Brand mark: picks a brand from the given texts and draws its icon, or the fallback
// vector, inside a rounded box, with an optional coloured badge.
@Composable
fun Markenzeichen(
    texte: Array<String?>,
    ersatz: ImageVector,
    groesse: Int = 40,
    farbe: Color? = null,
) {
    val f = groesse.toFloat()
    // With the default size 40, corners are 11.2dp and icons 22.4dp (56%).
    val gestalt = RoundedCornerShape((f * 0.28f).dp)
    // Keyed on each text separately, so the brand lookup reruns only when one of the texts
    // changes. The result is null when no brand is recognised or its key has no MARKEN entry.
    val treffer = androidx.compose.runtime.remember(*texte) {
        val schluessel = erkenneMarke(*texte)
        schluessel?.let { MARKEN[it] }?.let { schluessel to it }
    }
    Box(Modifier.size(f.dp)) {
        Box(
            Modifier
                .fillMaxSize()
                .clip(gestalt)
                .background(flaecheHoch)
                .border(1.dp, linie, gestalt),
            contentAlignment = Alignment.Center,
        ) {
            if (treffer != null) {
                val (schluessel, marke) = treffer
                val marken = Color(marke.farbe)
                val lum = marken.luminance()
                // Farbe je Modus angleichen: im dunklen Modus sehr dunkle Marken aufhellen,
                // im hellen Modus sehr helle Marken abdunkeln.
                val darstellung = if (Look.dark) when {
                    // Near-black marks switch to the body colour. Slightly brighter ones keep 72%
                    // of their colour, mixed with 28% white.
                    lum < 0.03f -> body
                    lum < 0.12f -> androidx.compose.ui.graphics.lerp(marken, Color.White, 0.28f)
                    else -> marken
                } else when {
                    lum > 0.70f -> androidx.compose.ui.graphics.lerp(marken, Color.Black, 0.40f)
                    else -> marken
                }
                Icon(
                    markenbild(schluessel, marke),
                    contentDescription = marke.titel,
                    modifier = Modifier.size((f * 0.56f).dp),
                    tint = darstellung,
                )
            } else {
                // The fallback has no content description, unlike a recognised brand.
                Icon(ersatz, null, Modifier.size((f * 0.56f).dp), tint = leise)
            }
        }
        if (farbe != null) {
            // The 13dp circle pokes 3dp past the corner. Its surface fill leaves a 2dp ring around
            // the 9dp dot.
            Box(
                Modifier.align(Alignment.BottomEnd).offset(3.dp, 3.dp).size(13.dp)
                    .clip(CircleShape).background(flaeche),
                contentAlignment = Alignment.Center,
            ) { Punkt(farbe, 9) }
        }
    }
}
