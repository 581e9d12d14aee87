/*
 * Sums up the backup state for one card. backupProblems counts stale and failed groups, and those
 * two counts set the dot colour, the headline and up to two reason lines, with failures listed
 * first. After that come the number of groups with the newest backup time, and the guests whose
 * vmid matches no backup group.
 */
package org.synonia.proxdash

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Inhalt der Sicherungen-Karte. */
@Composable
internal fun SicherungenInhaltKarte(gruppen: List<PbsGroup>, jetzt: Long, pbs: PbsStatus?, gaeste: List<Guest>?) {
    // The pair is unpacked in the order stale, then failed, so this line depends on the order in
    // which backupProblems returns its two counts.
    val (alt, fehler) = backupProblems(gruppen, jetzt)
    val auffaellig = fehler + alt
    // Only the first datastore's name is shown; it is null when pbs is null or has no datastores.
    val store = pbs?.datastores?.firstOrNull()?.store
    Kartentitel("Stand", store)
    // Die Zeile sagt, ob alles sitzt – darunter die Gründe.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Failures outrank staleness: for example, fehler 0 with alt 2 gives amber, while any
        // failure gives red.
        Punkt(if (fehler > 0) red else if (alt > 0) amber else green, groesse = 9)
        Spacer(Modifier.width(10.dp))
        Text(
            when (auffaellig) {
                0 -> "Alles gesichert"
                1 -> "Eine Sicherung ist auffällig"
                else -> "$auffaellig Sicherungen sind auffällig"
            },
            color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
    }
    if (fehler > 0) Text(
        if (fehler == 1) "Bei einer ist die Prüfung fehlgeschlagen" else "Bei $fehler ist die Prüfung fehlgeschlagen",
        color = red, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp),
    )
    if (alt > 0) Text(
        if (alt == 1) "Eine ist älter als 36 Stunden" else "$alt sind älter als 36 Stunden",
        color = amber, fontSize = 13.sp, modifier = Modifier.padding(top = if (fehler > 0) 2.dp else 8.dp),
    )
    // Belegung als Randnotiz.
    val belegung = "${gruppen.size} Gäste im Backup Server · zuletzt ${fmtTime(gruppen.maxOf { it.last })}"
    // The spacing follows the same rule: the gap is tight under a reason line and wider under the
    // headline alone.
    Text(belegung, color = leise, fontSize = 13.sp, modifier = Modifier.padding(top = if (auffaellig > 0) 2.dp else 8.dp))
    // Gäste, die es anderswo gibt, aber noch nie gesichert wurden – der
    // blinde Fleck, über den der Backup Server selbst nichts weiß.
    val gesichert = gruppen.mapNotNull { pbsGroupVmid(it) }.toSet()
    // A null guest list counts as empty, so the line below is then not shown.
    val ohne = (gaeste ?: emptyList()).filter { it.vmid !in gesichert }
    if (ohne.isNotEmpty()) {
        // With six unprotected guests, four names are listed followed by " und 2 weitere"; a guest
        // without a name is shown by its vmid.
        val namen = ohne.take(4).joinToString(", ") { it.name ?: it.vmid.toString() } +
            (if (ohne.size > 4) " und ${ohne.size - 4} weitere" else "")
        Text("Ohne Sicherung: $namen", color = leise, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
    }
}
