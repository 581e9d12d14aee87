/*
 * Compose cards for the detail views: a scrollable bottom sheet, network and port overviews,
 * backend traffic, sensors, a time-series card and a range picker. Netzkarten sorts each interface
 * and listening port into exactly one bucket through netzArt and portArt, which rely on
 * oeffentlich to tell public addresses from private ones. It then shows each non-empty bucket as a
 * Gruppe, and each Gruppe keeps its own expanded state. Verlaufskarte chooses between chart,
 * error, spinner and empty text from its arguments in a fixed priority. Zeitraumwahl reports the
 * chosen RANGE_SECONDS key back to its caller.
 */
package org.synonia.proxdash

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Blatt von unten für Einzelheiten; [inhalt] scrollt, Wischen oder Tipp daneben ruft [onClose]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailSheet(onClose: () -> Unit, inhalt: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded makes the sheet open fully at once. A swipe down or a tap outside only
    // calls onClose, so the caller has to take the sheet out of composition itself.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = flaeche,
    ) {
        // The padding comes after verticalScroll, so it belongs to the scrolled content. The 28 dp
        // bottom gap therefore scrolls into view after the last item.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(bottom = 28.dp),
            content = inhalt,
        )
    }
}

// ── Netz (Übersicht eines einzelnen Servers) ─────────────────────────────────

/** Schnittstellen nach [NetKind] und lauschende Ports nach [PortKind]; Gruppen mit open=false sind zugeklappt. */
@Composable
fun Netzkarten(netz: Netz) {
    // The whole card is left out when the server reports no interfaces.
    if (netz.schnittstellen.isNotEmpty()) Karte {
        Kartentitel("Netzwerk", "${netz.schnittstellen.size} Schnittstellen")
        // Groups follow the declaration order of NetKind. Because netzArt returns exactly one
        // kind, every interface lands in exactly one group, and empty kinds are skipped.
        NetKind.entries.forEach { art ->
            val liste = netz.schnittstellen.filter { netzArt(it) == art }
            if (liste.isNotEmpty()) Gruppe(art.title, liste.size, art.open) {
                // Each row shows the addresses and then the rx/tx totals, joined by " · ". The
                // last row gets no divider.
                liste.forEachIndexed { i, s ->
                    Angabe(s.name, (s.adressen + "↓ ${fmtBytes(s.rx)} · ↑ ${fmtBytes(s.tx)}").joinToString(" · "),
                        ohneLinie = i == liste.lastIndex)
                }
            }
        }
    }
    if (netz.horcht.isNotEmpty()) Karte {
        // Here the subtitle is only the number of listening ports.
        Kartentitel("Offene Ports", "${netz.horcht.size}")
        PortKind.entries.forEach { art ->
            val liste = netz.horcht.filter { portArt(it) == art }
            // Ports are bucketed the same way, and ports reachable from outside are coloured
            // amber. An empty address is dropped from the row rather than shown as blank.
            if (liste.isNotEmpty()) Gruppe(art.title, liste.size, art.open) {
                liste.forEachIndexed { i, p ->
                    Angabe("${p.port}", listOfNotNull(p.dienst, p.adresse.ifEmpty { null }).joinToString(" · "),
                        farbe = if (art == PortKind.OUTSIDE) amber else body, ohneLinie = i == liste.lastIndex)
                }
            }
        }
    }
}

/** Aufklappbare Gruppe mit Titel und Anzahl. */
@Composable
private fun Gruppe(titel: String, anzahl: Int, offen: Boolean, inhalt: @Composable () -> Unit) {
    // The initial value comes from offen, but remember has no key. A later change to offen
    // therefore does not reset a group the user has already toggled.
    var auf by remember { mutableStateOf(offen) }
    // A tap anywhere on the header row flips the group, and the arrow shows the current state.
    Row(Modifier.fillMaxWidth().clickable { auf = !auf }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(titel, color = leise, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text("$anzahl ${if (auf) "▾" else "▸"}", color = leise, fontSize = 12.sp)
    }
    // The content of a closed group is not composed at all.
    if (auf) inhalt()
}

/**
 * The name prefixes are checked first, so a docker, br- or veth interface counts as DOCKER even
 * when it has a public address. The prefix length after '/' is removed before each address is
 * tested.
 */
private fun netzArt(s: Iface): NetKind = when {
    s.name.startsWith("docker") || s.name.startsWith("br-") || s.name.startsWith("veth") -> NetKind.DOCKER
    s.adressen.any { oeffentlich(it.substringBefore('/')) } -> NetKind.PUBLIC
    else -> NetKind.INTERNAL
}

/**
 * The public flag wins, so a Docker service that is reachable from outside is listed under
 * OUTSIDE.
 */
private fun portArt(p: OpenPort): PortKind = when {
    p.oeffentlich -> PortKind.OUTSIDE
    p.dienst?.contains("docker", ignoreCase = true) == true -> PortKind.DOCKER
    else -> PortKind.LOCAL
}

/** Öffentliche Adresse: nicht privat, nicht Loopback, nicht Link-local (v4 und v6). */
private fun oeffentlich(a: String): Boolean {
    // A colon marks IPv6. ::1 and the fe80, fc and fd prefixes, compared in lowercase, count as
    // not public, and every other v6 text counts as public.
    if (':' in a) return !(a == "::1" || a.lowercase().let { it.startsWith("fe80") || it.startsWith("fc") || it.startsWith("fd") })
    // The text is split into numeric octets, and non-numeric parts are dropped. Anything that does
    // not yield exactly four numbers is treated as not public.
    val o = a.split('.').mapNotNull { it.toIntOrNull() }
    if (o.size != 4) return false
    // The excluded IPv4 blocks are 10/8, 127/8, 172.16/12, 192.168/16, 169.254/16 and 100.64/10.
    // Example: first octet 172 with second octet 20 falls in 16..31, so it is not public.
    return !(o[0] == 10 || o[0] == 127 || (o[0] == 172 && o[1] in 16..31) || (o[0] == 192 && o[1] == 168) ||
        (o[0] == 169 && o[1] == 254) || (o[0] == 100 && o[1] in 64..127))
}

// ── Verlauf ──────────────────────────────────────────────────────────────────

/** Netzverkehr des eigenen Backends je Schnittstelle. */
@Composable
fun Netzkarte(t: Traffic) {
    // Nothing is drawn, not even an empty card, when there are no interfaces.
    if (t.schnittstellen.isEmpty()) return
    Karte {
        Kartentitel("Netzverkehr")
        t.schnittstellen.forEachIndexed { i, s ->
            Angabe(s.name, "↓ ${fmtBytes(s.rx)} · ↑ ${fmtBytes(s.tx)}", ohneLinie = i == t.schnittstellen.lastIndex)
        }
    }
}

/** Temperaturen und Messwerte; [heimnetz] zeigt dazu die Geräte des Heimnetzes (nur eigenes Backend). */
@Composable
fun Sensorkarte(s: Sensors, heimnetz: Boolean) {
    // listOfNotNull drops every reading that is missing, so the stats row only holds values that
    // exist. The router and rack values are also left out unless heimnetz is set.
    val zeilen = listOfNotNull(
        s.cpu_usage?.let { "CPU-Last" to fmtUnit(it, "%") },
        s.load1?.let { "Last (1 min)" to fmtUnit(it, "") },
        s.mem_pct?.let { "Arbeitsspeicher" to fmtUnit(it, "%") },
        s.cpu_freq?.let { "CPU-Takt" to fmtUnit(it, "MHz") },
        s.apu_power?.let { "Leistung" to fmtUnit(it, "W") },
        if (heimnetz) s.udm_cpu?.let { "Router-CPU" to fmtUnit(it, "%") } else null,
        if (heimnetz) s.rack_watt?.let { "Rack" to fmtUnit(it, "W") } else null,
    )
    Karte {
        Kartentitel("Sensoren")
        // Each chip gets its reading and two thresholds that differ per sensor, for example 75 and
        // 90 for the CPU.
        FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TempChip("CPU", s.cpu_temp, 75.0, 90.0)
            TempChip("GPU", s.gpu_temp, 80.0, 95.0)
            TempChip("RAM", s.ram_temp, 70.0, 85.0)
            TempChip("WLAN", s.wifi_temp, 70.0, 85.0)
            // One chip is added for each NVMe entry, using that entry's own name and temperature.
            s.nvme.forEach { TempChip(it.name, it.temp, 60.0, 70.0) }
            if (heimnetz) {
                TempChip("Router", s.udm_temp, 70.0, 85.0)
                TempChip("Switch", s.switch_temp, 65.0, 80.0)
            }
        }
        // The stats row is only composed when at least one reading is left.
        if (zeilen.isNotEmpty()) FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            zeilen.forEach { (name, wert) -> Stat(name, wert) }
        }
    }
}

/** Eine Zeitreihen-Karte; [sekunden] ist das gewählte Fenster. */
@Composable
fun Verlaufskarte(titel: String, data: ChartData?, laedt: Boolean, fehler: String?, sekunden: Long?) {
    Karte {
        // The subtitle shows the window. Example: 3600 seconds gives "letzte 1 h".
        Kartentitel(titel, sekunden?.let { "letzte ${fmtDuration(it)}" })
        // The branch order sets the priority. Data is shown even while an error or a load is
        // pending, an error beats the spinner, and the empty text comes only when all three are
        // absent.
        when {
            data != null -> {
                LineChart(data, Modifier.fillMaxWidth().height(150.dp))
                // Legende nur, wenn mehr als eine Reihe gezeichnet wird.
                if (data.series.size > 1) Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The colour index wraps with modulo, so when there are more series than chart
                    // colours the colours repeat.
                    data.series.forEachIndexed { i, r ->
                        Punkt(chartColors[i % chartColors.size])
                        Spacer(Modifier.width(5.dp))
                        Text(r.label, color = leise, fontSize = 12.sp)
                        Spacer(Modifier.width(14.dp))
                    }
                }
            }
            fehler != null -> Text(fehler, color = amber, fontSize = 12.5.sp)
            // The spinner box has the same 150 dp height as the chart, so the card keeps its
            // height while loading.
            laedt -> Box(Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), color = orange, strokeWidth = 3.dp)
            }
            else -> Text("keine Daten im Zeitraum", color = leise, fontSize = 12.sp)
        }
    }
}

/** Auswahl des Zeitraums aus [RANGE_SECONDS]. */
@Composable
fun Zeitraumwahl(range: String, onWahl: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each key is labelled by its length in seconds through fmtDuration, so 86400 reads "1 T".
        // An option counts as selected when its key equals range.
        RANGE_SECONDS.forEach { (r, s) -> Auswahl(fmtDuration(s), r == range) { onWahl(r) } }
    }
}
