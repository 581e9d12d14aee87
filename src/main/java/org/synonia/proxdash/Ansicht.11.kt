package org.synonia.proxdash

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Gast-Liste ────────────────────────────────────────────────────────────────

/** Filter-Chips, Suche und Sortierung der Gastliste. */
@Composable
fun GaesteInhalt(
    list: List<Guest>?,
    hinweis: String?,
    onAufgaben: (() -> Unit)? = null,
    onWahl: (Guest) -> Unit
) {
    // This state lives in remember, not rememberSaveable, so it survives recomposition but resets
    // when the composable is recreated.
    var filter by remember { mutableIntStateOf(0) }   // 0 alle · 1 laufend · 2 gestoppt
    var suche by remember { mutableStateOf("") }
    var sortierung by remember { mutableIntStateOf(0) }  // 0 Nummer · 1 Name · 2 CPU · 3 RAM
    var sortMenue by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(bottom = 16.dp)
    ) {
        if (hinweis != null) Text(hinweis, color = amber, fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 8.dp))
        // A null list means the data has not arrived yet. An empty list shows the empty-location
        // message instead of the spinner.
        if (list == null) {
            // Ladeanzeige nur, wenn kein Hinweis angezeigt wird.
            if (hinweis == null) Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = orange, strokeWidth = 3.dp)
            }
        } else {
            val laufend = list.count { it.status == "running" }

            // Filter-Chips, randbuendig und waagerecht scrollend.
            Row(
                bleed(Modifier.padding(bottom = 12.dp), 16.dp)
                    .horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Auswahl("Alle ${list.size}", filter == 0) { filter = 0 }
                Auswahl("Laufend $laufend", filter == 1) { filter = 1 }
                // "Gestoppt" counts every guest not exactly "running", the same rule filter 2
                // uses, so the three chip numbers always add up.
                Auswahl("Gestoppt ${list.size - laufend}", filter == 2) { filter = 2 }
                // Aufgaben als eigener Chip.
                if (onAufgaben != null) Auswahl("Aufgaben ›", false, onAufgaben)
            }

            // Suche + Sortierung, nur bei mehr als 6 Gaesten.
            val sortierungen = listOf("Nummer", "Name", "CPU", "Arbeitsspeicher")
            // With six guests or fewer the search and sort controls are not shown. The remembered
            // search and sort values still apply.
            if (list.size > 6) {
                Row(
                    Modifier.padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SearchField(suche, "Suchen", Modifier.weight(1f)) { suche = it }
                    Box {
                        Row(
                            Modifier.clip(RoundedCornerShape(12.dp)).background(flaeche)
                                .border(1.dp, linie, RoundedCornerShape(12.dp))
                                .clickable { sortMenue = true }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(sortierungen[sortierung], color = body, fontSize = 13.5.sp)
                            Icon(Icons.Default.KeyboardArrowDown, "Sortierung",
                                Modifier.padding(start = 4.dp).size(18.dp), tint = leise)
                        }
                        DropdownMenu(
                            expanded = sortMenue, onDismissRequest = { sortMenue = false },
                            containerColor = flaecheHoch
                        ) {
                            sortierungen.forEachIndexed { i, name ->
                                DropdownMenuItem(
                                    text = { Text(name, color = if (i == sortierung) orange else body) },
                                    onClick = { sortierung = i; sortMenue = false }
                                )
                            }
                        }
                    }
                }
            }

            // The branch numbers must match the indices of the sortierungen list, because the
            // dropdown stores the picked index directly in sortierung.
            val sorted = when (sortierung) {
                // Each comparator keys first on "not running"; false sorts before true, so running
                // guests always come first and the second key orders only within each group. A
                // missing name compares as the empty string and so leads its group.
                1    -> list.sortedWith(compareBy({ it.status != "running" }, { (it.name ?: "").lowercase() }))
                // The CPU value is negated so the ascending comparator yields the busiest guest
                // first.
                2    -> list.sortedWith(compareBy({ it.status != "running" }, { -it.cpu }))
                // A missing memory value counts as 0, which after negation sorts behind every
                // guest with a positive value in the same group.
                3    -> list.sortedWith(compareBy({ it.status != "running" }, { -(it.mem ?: 0L) }))
                // Standard: laufende zuerst, dann nach Nummer.
                else -> list.sortedWith(compareBy({ it.status != "running" }, { it.vmid }))
            }
            // Filtering runs after sorting; filter keeps element order, so the chosen sort
            // survives.
            val gefiltert = when (filter) {
                1    -> sorted.filter { it.status == "running" }
                2    -> sorted.filter { it.status != "running" }
                else -> sorted
            }
            // The search term is trimmed and lowercased, and name and tags are lowercased too, so
            // matching ignores case. The VM number is matched as plain digits: "10" matches 100 as
            // well as 210.
            val wort = suche.trim().lowercase()
            val gezeigt = gefiltert.filter { g ->
                wort.isEmpty()
                    || (g.name ?: "").lowercase().contains(wort)
                    || g.vmid.toString().contains(wort)
                    || (g.tags ?: "").lowercase().contains(wort)
            }

            // The message tells apart an empty location, a search with no hits and a chip filter
            // with no hits. These checks run in that order.
            if (gezeigt.isEmpty()) Karte {
                Text(
                    when {
                        list.isEmpty() -> "An diesem Standort gibt es keine Gäste."
                        wort.isNotEmpty() -> "Kein Gast passt zu „${suche.trim()}“."
                        else -> "Kein Gast in dieser Auswahl."
                    },
                    color = leise, fontSize = 13.5.sp
                )
            } else {
                Karte(pad = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
                    gezeigt.forEachIndexed { index, guest ->
                        val laeuft = guest.status == "running"
                        Row(
                            Modifier.fillMaxWidth().clickable { onWahl(guest) }.padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Maschinenmarke: Zeichen nach Gasttyp, Farbe nach Status.
                            Markenzeichen(
                                namen = arrayOf(guest.name, guest.tags),
                                zeichen = if (guest.type == "qemu") zeichenBildschirm else zeichenKiste,
                                kachel = 38,
                                vordergrund = if (laeuft) green else off
                            )
                            Spacer(Modifier.width(13.dp))
                            Column(Modifier.weight(1f)) {
                                Text(guest.name ?: "ohne Namen", color = if (laeuft) ink else leise, fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Any type other than "qemu" is labelled CT, matching the icon
                                // choice above.
                                val typ = if (guest.type == "qemu") "VM" else "CT"
                                // Ein Lock geht vor dem Status; laufende Gaeste zeigen ihre Laufzeit.
                                val zeile = if (guest.lock != null) "gesperrt (${guest.lock})"
                                    else if (laeuft) "seit ${fmtDuration(guest.uptime, true)}"
                                    else if (guest.status == "stopped") "gestoppt" else guest.status
                                Text("$typ ${guest.vmid} · $zeile",
                                    color = leise, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // CPU and memory figures are shown only for running guests.
                            if (laeuft) Column(horizontalAlignment = Alignment.End) {
                                Text("${prozent(guest.cpu)} %", color = body, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                Text(fmtBytes(guest.mem), color = leise, fontSize = 12.sp)
                            }
                        }
                        // Dividers go only between rows, never after the last one.
                        if (index < gezeigt.size - 1) HorizontalDivider(color = linie)
                    }
                }
            }
        }
    }
}
