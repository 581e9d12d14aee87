package org.synonia.proxdash

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun SicherungenInhalt(
    b: BackupStatus?,
    pbs: PbsStatus?,
    fehler: String?,
    lokal: Boolean,
    guests: List<Guest>? = null,
    onStart: () -> Unit,
) {
    // VMID eines Gastes aus der Gruppen-ID
    fun vmid(group: PbsGroup): Int? = group.id.substringAfterLast('/').toIntOrNull()

    // Epoch seconds, the unit g.last is compared in below. The 36-hour limit is 36 * 3600 = 129600
    // s.
    val now = System.currentTimeMillis() / 1000
    val groups = pbs?.groups ?: emptyList()
    // If two guests share a vmid, the last one wins. A null name becomes "" and is filtered out
    // later by isNotBlank.
    val nameOf = (guests ?: emptyList()).associate { it.vmid to (it.name ?: "") }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        fehler?.let { Text(it, color = amber, fontSize = 12.5.sp) }

        if (b == null && pbs == null) {
            if (fehler == null) Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = orange, strokeWidth = 3.dp)
            }
            // Nothing has loaded yet. The spinner shows only while no error is present, because an
            // error is already printed above. The rest of the screen is skipped.
            return@Column
        }

        // This is true only when the PBS answer has arrived and both of its lists are empty. In
        // local mode the normal cards are shown instead.
        val leerer = pbs != null && pbs.datastores.isEmpty() && pbs.groups.isEmpty()
        if (leerer && !lokal) {
        Karte {
            Text("Noch nichts gesichert", color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Der Backup Server hat keine Sicherungen — das PBS ist frisch eingerichtet. Die erste richtest du dort ein, " +
                    "die App ersetzt die Sicherung nicht.",
                color = body, fontSize = 13.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        } else {
        // Obere Reihe: Backup Server allein ODER lokales Backup (Daten vorhanden)
        if (!lokal && groups.isNotEmpty()) {
            Karte {
                val fehlgeschlagen = groups.count { it.verify == "failed" }
                // Failed groups are left out, so each group counts in at most one of the two
                // totals. This matches rang().
                val veraltet = groups.count { it.verify != "failed" && now - it.last > 36 * 3600 }
                Kartentitel("Backup Server", "${pbs?.datastores?.size ?: 0} Datastores")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Red takes priority over amber, and amber over green.
                    Punkt(if (fehlgeschlagen > 0) red else if (veraltet > 0) amber else green, 9)
                    Spacer(Modifier.width(10.dp))
                    Text("${groups.size} Gäste gesichert", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                Text("$fehlgeschlagen fehlgeschlagen · $veraltet veraltet",
                    color = leise, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }
        } else if (b != null) {
        Karte {
            // trim() drops the trailing space when job is null, so the title becomes "Auftrag".
            Kartentitel(if (lokal) "Auftrag ${b.job ?: ""}".trim() else "Stand", b.storage)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Punkt(if (b.laeuft) orange else if (b.letzter_ok == false) red else green, 9)
                Spacer(Modifier.width(10.dp))
                Text(b.state ?: "…", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            if (b.laeuft) {
                Fortschritt((b.fortschritt / 100).toFloat(), Modifier.padding(top = 12.dp), orange)
                val qualifier = listOfNotNull(b.aktuell_prozent?.let { " ($it %)" },
                    b.geschwindigkeit_mbs?.let { " · $it MB/s" }, b.laufzeit?.let { " · $it" }).joinToString("")
                Text("Gast ${b.aktuell ?: "–"}$qualifier",
                    color = leise, fontSize = 12.5.sp, modifier = Modifier.padding(top = 8.dp))
                // Only the six most recently finished guests are listed. An entry whose dauer is
                // "FEHLER" is shown in red.
                b.erledigt.takeLast(6).forEach {
                    Text("✓ ${it.vmid}  ${it.dauer ?: ""}  ${it.groesse ?: ""}",
                        color = if (it.dauer == "FEHLER") red else leise, fontSize = 12.sp)
                }
            } else {
                val meta = if (lokal) "${b.gaeste} Gäste · täglich ${b.zeitplan ?: "–"}"
                           else "${b.gaeste} Gäste im Backup Server"
                Text(meta, color = leise, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                if (lokal) Button(onClick = onStart,
                    shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    Text("Sicherung ausführen")
                }
            }
        }
        }

        // Speicher + Statistik je Datastore
        pbs?.datastores?.forEach { ds ->
            Karte {
                // The German locale gives a decimal comma, so 2.345 is shown as "Dedup 2,3".
                Kartentitel("Datastore ${ds.store}", ds.dedup?.let { "Dedup %.1f".format(Locale.GERMANY, it) })
                Speicherzeile("Belegt", ds.used, ds.total)
                Text("${fmtBytes(ds.avail)} frei", color = leise, fontSize = 12.sp)
            }
        }

        if (groups.isNotEmpty()) {
            Karte(values = PaddingValues(horizontal = 16.dp, vertical = 14.dp)) {
                // 0 = Prüfung fehlgeschlagen, 1 = älter als 36 h, 2 = aktuell
                fun rang(g: PbsGroup): Int =
                    if (g.verify == "failed") 0 else if ((now - g.last) > 36 * 3600) 1 else 2

                Kartentitel("Letzte Sicherung je Gast", groups.size.toString())
                // Rows are ordered by rank first, so failed rows come before stale ones and stale
                // before current. Ids without a numeric vmid sort after the numbered ones, and the
                // id string makes ties deterministic.
                val sorted = groups.sortedWith(compareBy<PbsGroup>(
                    { rang(it) }, { vmid(it) ?: Int.MAX_VALUE }, { it.id }))
                sorted.forEachIndexed { i, g ->
                    val name = vmid(g)?.let { nameOf[it] }?.takeIf { it.isNotBlank() }
                    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp)) {
                        Box(Modifier.padding(top = 6.dp)) {
                            Punkt(when (rang(g)) { 0 -> red; 1 -> amber; else -> green }, 8)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                val label = name ?: backupIdLabel(g.id)
                                Text(label, color = ink, fontSize = 14.5.sp,
                                    fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f))
                                Text(fmtTime(g.last), color = body, fontSize = 13.sp, maxLines = 1,
                                    modifier = Modifier.padding(start = 10.dp))
                            }
                            // The id label is repeated here only when a name took the title line.
                            Text(
                                listOfNotNull(if (name != null) backupIdLabel(g.id) else null,
                                    "${g.count} Stände", fmtBytes(g.size)).joinToString(" · "),
                                color = leise, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            when (rang(g)) {
                                0 -> Text("Prüfung fehlgeschlagen", color = red, fontSize = 12.sp)
                                1 -> Text("Letzte Sicherung vor ${fmtDuration(now - g.last, true)}",
                                    color = amber, fontSize = 12.sp)
                                else -> {}
                            }
                        }
                    }
                    // The divider goes between rows but never after the last one. sorted has the
                    // same size as groups.
                    if (i < groups.size - 1) HorizontalDivider(color = linie)
                }
            }
        }
        }
    }
}
