package org.synonia.proxdash

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Einrichtungspunkte mit kopierbaren Befehlen, ein- und ausblendbar. */
@Composable
fun Einrichtungskarte(
    punkte: List<Einrichtungspunkt>,
    offen: Boolean,
    onOffen: (Boolean) -> Unit,
    aus: Boolean = false,
    onAus: () -> Unit = {},
) {
    // Points whose erledigt is null are informational and are left out of the count. For example,
    // five points with one null and two true give "2 von 4".
    val zaehlbar = punkte.filter { it.erledigt != null }
    val erledigt = zaehlbar.count { it.erledigt == true }

    // The collapsed link row shows only while the card is closed and not permanently hidden. When
    // aus is true, the points always render, whatever offen says, but without the header and
    // footer.
    if (!offen && !aus) {
        FlowRow {
            Text(
                "Einrichtung anzeigen · $erledigt von ${zaehlbar.size} erledigt",
                color = leise, fontSize = 12.5.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onOffen(true) }
                    .padding(horizontal = 4.dp, vertical = 6.dp),
            )
            Text(
                "· dauerhaft ausblenden",
                color = leise, fontSize = 12.5.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onAus)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
            )
        }
        return
    }

    val manager = LocalClipboardManager.current
    var kopiert by remember { mutableStateOf<String?>(null) }
    // Reset the "kopiert" hint shortly after copying
    LaunchedEffect(kopiert) {
        if (kopiert != null) {
            // Copying a different command changes the key and restarts the 1.6-second timer.
            // Copying the same command again leaves the value equal, so the running timer keeps
            // going.
            delay(1600)
            kopiert = null
        }
    }

    Karte(values = PaddingValues(horizontal = 16.dp, vertical = 14.dp)) {
        // In the permanently hidden state, the title and the "Ausblenden" toggle are dropped and
        // only the points stay.
        if (!aus) {
            Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Einrichtung", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("$erledigt von ${zaehlbar.size} erledigt · alles Weitere ist freiwillig", color = leise, fontSize = 12.sp)
                }
                Text(
                    "Ausblenden", color = leise, fontSize = 13.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onOffen(false) }
                        .padding(6.dp),
                )
            }
        }

        punkte.forEachIndexed { i, punkt ->
            if (i > 0) HorizontalDivider(color = linie)
            Row(Modifier.fillMaxWidth().padding(vertical = 11.dp), verticalAlignment = Alignment.Top) {
                Box(
                    Modifier
                        .padding(top = 2.dp)
                        .size(18.dp)
                        .clip(CircleShape)
                        .then(
                            if (punkt.erledigt == true) Modifier.background(green)
                            else Modifier.border(1.5.dp, spur, CircleShape)
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // There are three states: true shows a check on green, null shows an "i"
                    // marker, and false leaves the empty ring.
                    if (punkt.erledigt == true) {
                        Icon(Icons.Default.Check, "erledigt", tint = bg, modifier = Modifier.size(13.dp))
                    } else if (punkt.erledigt == null) {
                        Text("i", color = leise, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 12.sp)
                    }
                }
                Spacer(Modifier.width(13.dp))
                Column(Modifier.weight(1f)) {
                    Text(punkt.titel, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(punkt.text, color = leise, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
                    val befehl = punkt.befehl
                    if (befehl != null) {
                        // Keyed on manager and befehl, so each row keeps the same click lambda
                        // across recompositions until the command or the clipboard changes.
                        val onKopieren = remember(manager, befehl) {
                            { manager.setText(AnnotatedString(befehl)); kopiert = befehl }
                        }
                        Row(
                            Modifier
                                .padding(top = 8.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(bg)
                                .border(1.dp, linie, RoundedCornerShape(8.dp))
                                .clickable(onClick = onKopieren)
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // fill = false lets a long command shrink and wrap instead of pushing
                            // the copy label out of the row.
                            Text(
                                befehl, color = body, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace,
                                modifier = Modifier.weight(1f, fill = false),
                            )
                            Spacer(Modifier.width(10.dp))
                            // The hint matches on the command text, so two points with the same
                            // befehl both show "kopiert" at once.
                            val jetztKopiert = kopiert == befehl
                            Text(
                                if (jetztKopiert) "kopiert" else "kopieren",
                                color = if (jetztKopiert) green else leise,
                                fontSize = 11.5.sp,
                            )
                        }
                    }
                }
            }
        }

        // The footer's hide link calls onAus directly. It does not call onOffen, so offen keeps
        // its value.
        if (!aus) {
            Text(
                "Alle Befehle am Server: proxdash-agent ohne weitere Angabe.",
                color = leise, fontSize = 12.sp, lineHeight = 16.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            Text(
                "Für alle Server dauerhaft ausblenden",
                color = leise, fontSize = 12.5.sp, textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onAus)
                    .padding(vertical = 4.dp),
            )
        }
    }
}
