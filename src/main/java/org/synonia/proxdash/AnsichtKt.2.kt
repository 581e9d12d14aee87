package org.synonia.proxdash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Kontobild, optional ein Knopf. */
@Composable
fun Kontobild(kuerzel: String, bitmap: ImageBitmap?, groesse: Int, onClick: (() -> Unit)? = null) {
    val tippen = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // Clip comes before background and click, so both stay inside the circle.
    Box(
        modifier = Modifier
            .size(groesse.dp)
            .clip(CircleShape)
            .background(orange.copy(alpha = 0.16f))
            .then(tippen),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap, contentDescription = "Konto",
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
            )
        } else {
            // Initials scale with the size, e.g. 40 gives 15 sp.
            Text(kuerzel, color = orange, fontSize = (groesse * 0.375f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun Fussleiste(reiter: List<Reiter>, aktiv: Int, onWahl: (Int) -> Unit) {
    Column {
        HorizontalDivider(color = linie)
        NavigationBar(containerColor = bg, tonalElevation = 0.dp) {
            reiter.forEachIndexed { i, r ->
                NavigationBarItem(
                    selected = aktiv == i,
                    onClick = { onWahl(i) },
                    icon = { reiterIcon(r) },
                    // Ziel für den App-Rundgang
                    modifier = tourziel(Modifier, "reiter-${r.name}"),
                    label = { reiterLabel(r, aktiv, i) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = orange, selectedTextColor = ink, indicatorColor = orange.copy(alpha = 0.16f),
                        unselectedIconColor = leise, unselectedTextColor = leise
                    )
                )
            }
        }
    }
}

/** Ist `version` älter als die Version in Stellen [grenze]? Nur Zahlen-Punkt-Versionen
 *  werden verglichen (stellenweise); alles andere wird als nicht älter gewertet. */
fun aelterAls(version: String?, vararg grenze: Int): Boolean {
    // The whole string must match. "1.2-beta", an empty string and null count as not older.
    if (version == null || !Regex("\\d+(\\.\\d+)*").matches(version)) return false
    // A part too large for Int turns into 0 here.
    val stand = version.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in grenze.indices) {
        // Missing parts count as 0, so "1.2" against (1, 2, 0) is equal and not older. Parts
        // beyond the length of grenze are ignored.
        val v = stand.getOrElse(i) { 0 }
        // The first differing part decides, e.g. "1.9" against (1, 10) is older because 9 < 10.
        if (v != grenze[i]) return v < grenze[i]
    }
    // An equal version is not older.
    return false
}
