package org.synonia.proxdash

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Die Lagekarte: Hier steht auf einen Blick, ob gerade etwas nicht stimmt. */
@Composable
private fun Lagekarte(
    daten: UebersichtDaten,
    overview: Overview,
    onAlert: (AlertTarget, String) -> Unit,
) {
    var alle by remember { mutableStateOf(false) }
    // Welche Gruppen aufgeklappt sind, merkt sich die Lagekarte selbst.
    var offen by remember { mutableStateOf(setOf<String>()) }
    // Severities other than "crit" and "warn" never change the header but still appear last in the
    // list.
    val schwer = daten.alerts.filter { it.sev == "crit" }
    val heikel = daten.alerts.filter { it.sev == "warn" }
    // Order matters: "unreachable" outranks any alerts, and critical outranks warning, so the
    // header always shows the worst known state even when the alert list is stale.
    val (farbe, zeichen, titel) = when {
        daten.stummSeit != null -> Triple(red, Icons.Default.Close, "Nicht erreichbar")
        schwer.isNotEmpty() -> Triple(
            red, Icons.Default.Warning,
            if (schwer.size == 1) "Eine Störung" else "${schwer.size} Störungen",
        )
        heikel.isNotEmpty() -> Triple(
            amber, Icons.Default.Warning,
            if (heikel.size == 1) "Eine Auffälligkeit" else "${heikel.size} Auffälligkeiten",
        )
        else -> Triple(green, Icons.Default.Check, "Alles in Ordnung")
    }
    // Schwere Meldungen zuerst, dann Auffälligkeiten, dann der Rest.
    val alleMeldungen = schwer + heikel +
        daten.alerts.filter { it.sev != "crit" && it.sev != "warn" }
    Karte {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(farbe.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(zeichen, contentDescription = null, tint = farbe, modifier = Modifier.size(24.dp))
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(titel, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    fontFamily = kopf, letterSpacing = (-0.4).sp)
                // When stale, this line replaces the node summary so the age warning is never
                // hidden.
                val zeile = if (daten.stummSeit != null) {
                    "Letzte Meldung vor ${fmtDuration(daten.stummSeit, true)} – die Werte unten sind alt"
                } else {
                    // Parts drop out as needed: a blank node name is skipped, and the node count
                    // shows only when more than one node exists. A missing online count becomes
                    // "?", e.g. "pve1 · ? von 3 Knoten · seit … in Betrieb".
                    listOfNotNull(
                        overview.node.takeIf { it.isNotBlank() },
                        if (overview.nodes_total != null && overview.nodes_total > 1)
                            "${overview.nodes_online ?: "?"} von ${overview.nodes_total} Knoten"
                        else null,
                        "seit ${fmtDuration(overview.uptime, true)} in Betrieb",
                    ).joinToString(" · ")
                }
                Text(zeile, color = leise, fontSize = 13.sp, lineHeight = 17.sp)
            }
        }
        if (alleMeldungen.isNotEmpty()) {
            HorizontalDivider(
                color = linie,
                modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
            )
            // Eine Meldung ohne Gruppennamen steht für sich; eine Gruppe
            // bekommt eine aufklappbare Sammelzeile. Ohne "alle" nur die ersten fünf.
            val gruppen = groupAlerts(alleMeldungen)
            // The limit counts groups, not alerts. An expanded group still takes only one of the
            // five slots, however many alerts it holds.
            for (gruppe in if (alle) gruppen else gruppen.take(5)) {
                val titel = gruppe.title
                if (titel == null) {
                    // Only the first alert of an untitled group is shown, so such a group is
                    // expected to hold exactly one.
                    Meldungszeile(gruppe.alerts[0], daten.einzeln, onAlert)
                    continue
                }
                // Expansion is keyed by group title, so groups sharing a title open and close
                // together, and the state outlives recompositions while the card stays composed.
                val aufgeklappt = titel in offen
                // Der Punkt zeigt die schwerste Meldung der Gruppe.
                val schwerste = worstSev(gruppe.alerts)
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .clickable { offen = if (aufgeklappt) offen - titel else offen + titel }
                        .padding(vertical = 6.dp),
                ) {
                    Box(Modifier.padding(top = 6.dp)) {
                        // The dot uses the same colours as the header: red, amber, or muted for
                        // any other severity.
                        Punkt(when (schwerste) { "crit" -> red; "warn" -> amber; else -> leise }, 7)
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "${gruppe.alerts.size} $titel",
                        color = body, fontSize = 13.5.sp, lineHeight = 18.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Icon(
                        if (aufgeklappt) Icons.Default.KeyboardArrowUp
                        else Icons.Default.KeyboardArrowDown,
                        contentDescription = if (aufgeklappt) "einklappen" else "ausklappen",
                        tint = leise, modifier = Modifier.padding(start = 6.dp).size(18.dp),
                    )
                }
                if (aufgeklappt) {
                    for (meldung in gruppe.alerts) {
                        Meldungszeile(meldung, daten.einzeln, onAlert, true)
                    }
                }
            }
            // With 8 groups and "alle" off, five are listed and the link reads "3 weitere
            // anzeigen". Once tapped, "alle" stays true and nothing here collapses the list again.
            if (gruppen.size > 5 && !alle) {
                Text(
                    "${gruppen.size - 5} weitere anzeigen",
                    color = leise, fontSize = 12.5.sp,
                    modifier = Modifier.padding(start = 9.dp).clip(RoundedCornerShape(8.dp))
                        .clickable { alle = true }.padding(horizontal = 8.dp, vertical = 5.dp),
                )
            }
        }
    }
}
