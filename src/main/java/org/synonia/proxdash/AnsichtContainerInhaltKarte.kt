/*
 * Draws each matched container as a tappable row in the caller's column, and a tap passes that
 * container to the callback. Each row shows a coloured mark, the name over the image in the
 * flexible middle, and a short status on the right. Colour and status text come from the status
 * and health strings.
 */
package org.synonia.proxdash

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Karteninhalt der gefundenen Container: je Container eine antippbare Zeile
//  mit Zeichen, Name und Image sowie dem Status rechts, getrennt durch Linien.
internal class AnsichtContainerInhaltKarte(
    private val treffer: List<Behaelter>,
    private val onWahl: (Behaelter) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        treffer.forEachIndexed { i, behaelter ->
            val laeuft = behaelter.status == "running"
            Row(
                Modifier.fillMaxWidth().clickable { onWahl(behaelter) }.padding(horizontal = 0.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A container that is not running gets off whatever its health is. A running one
                // gets red when its health is "unhealthy", otherwise green.
                Markenzeichen(arrayOf(behaelter.image, behaelter.name), ZeichenKiste, 38,
                    if (!laeuft) off else if (behaelter.gesund == "unhealthy") red else green)
                Spacer(Modifier.width(13.dp))
                // Weight 1 gives this column the space left beside the mark and status, so long
                // names are cut with an ellipsis.
                Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                    Text(behaelter.name, color = if (laeuft) ink else leise,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(behaelter.image, color = leise, fontSize = 12.5.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Example: "exited" gives "beendet", and running but unhealthy gives "krank".
                // Running with text "Up 2 hours (healthy)" gives "Up 2 hours", and with no text it
                // falls back to the status.
                val s = if (!laeuft) (if (behaelter.status == "exited") "beendet" else behaelter.status)
                    else if (behaelter.gesund == "unhealthy") "krank"
                    else (behaelter.text ?: behaelter.status).removeSuffix(" (healthy)")
                Text(s, Modifier.padding(start = 10.dp).widthIn(max = 110.dp),
                    color = if (behaelter.gesund == "unhealthy") red else leise,
                    fontSize = 12.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
            // Dividers go only between rows, so three containers get two lines and an empty list
            // draws nothing.
            if (i < treffer.size - 1) {
                HorizontalDivider(color = linie)
            }
        }
    }
}
