package org.synonia.proxdash

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.Locale

/** Scrollable overview content: status, key figures, services, storage, sensors and backup. */
@Composable
internal fun UebersichtInhalt(d: UebersichtDaten) {
    val scope = rememberCoroutineScope()
    // The anchors are attached further down: ispec to the storage card, alarmen to the Kurzbefund
    // card and protz to the services card.
    val ispec = remember { BringIntoViewRequester() }
    val alarmen = remember { BringIntoViewRequester() }
    val protz = remember { BringIntoViewRequester() }
    // Scrolls to the card that belongs to a tapped alert.
    val f = remember(d, scope, ispec, alarmen, protz) {
        { ziel: AlertTarget, _: String ->
            val anker = when (ziel) {
                AlertTarget.SPEICHER -> ispec
                AlertTarget.PAKETE -> alarmen
                AlertTarget.DIENSTE -> protz
                else -> null
            }
            // bringIntoView suspends, so it runs in the composition's scope. Targets without an
            // anchor do nothing.
            if (anker != null) scope.launch { anker.bringIntoView() }
            // The explicit Unit keeps the lambda's result Unit instead of the Job that launch
            // returns.
            Unit
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(
            horizontal = 16.dp
        ).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Returns null when there is no history or no series carries that label.
        fun trend(name: String) = d.verlauf?.series?.firstOrNull { it.label == name }?.points

        val ov = d.ov
        // Without overview data, a spinner shows while loading. Otherwise the error is shown, or a
        // default text if there is none.
        if (ov == null) {
            if (d.laedt) {
                Box(
                    Modifier.fillMaxWidth().padding(top = 80.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = orange, strokeWidth = 3.dp) }
            } else {
                Karte {
                    Kartentitel("Noch keine Daten")
                    Text(
                        d.fehler ?: "Der Agent hat sich noch nicht gemeldet.",
                        color = leise,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp
                    )
                }
            }
        } else {
            // With data present, an error appears as a banner above the possibly stale figures.
            d.fehler?.let {
                Text(it, color = amber, fontSize = 12.5.sp)
            }
            Box(Modifier.tourziel("lage")) {
                Lagekarte(d, ov, f)
            }
            // This is a 0..1 share, and it is scaled by 100 again for the label.
            val speicherAnteil = frac(ov.mem_used, ov.mem_total)
            // IntrinsicSize.Min together with fillMaxHeight gives both tiles the height of the
            // taller one.
            Row(
                Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The CPU value is a percentage, so 42.5 becomes a bar fraction of 0.425. Only the
                // first load average is shown.
                Kennzahl(
                    "CPU", prozent(ov.cpu), Modifier.weight(1f).fillMaxHeight(), "%",
                    listOfNotNull(
                        ov.cpus?.let { "$it Threads" },
                        ov.loadavg.firstOrNull()?.let { "Last $it" }).joinToString(" · "),
                    frac = (ov.cpu / 100).toFloat(), trend = trend("CPU")
                )
                Kennzahl(
                    "Arbeitsspeicher",
                    prozent(speicherAnteil * 100.0),
                    Modifier.weight(1f).fillMaxHeight(), "%",
                    "${fmtBytes(ov.mem_used)} von ${fmtBytes(ov.mem_total)}",
                    frac = speicherAnteil, trend = trend("RAM")
                )
            }
            Row(
                Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A single host without guests shows its uptime in this slot instead.
                if (d.einzeln && ov.guests_total == 0) {
                    Kennzahl(
                        "Laufzeit",
                        fmtDuration(ov.uptime),
                        Modifier.weight(1f).fillMaxHeight(), null,
                        ov.os ?: "",
                        frac = null
                    )
                } else {
                    Kennzahl(
                        if (d.einzeln) "Container" else "Gäste",
                        "${ov.guests_running}",
                        Modifier.weight(1f).fillMaxHeight(), "von ${ov.guests_total}",
                        "laufen",
                        frac = if (ov.guests_total > 0) ov.guests_running.toFloat() / ov.guests_total else null,
                        green = true,
                    )
                }
                val boden = frac(ov.root_used, ov.root_total)
                Kennzahl(
                    "Systemplatte", prozent(boden * 100.0),
                    Modifier.weight(1f).fillMaxHeight(),
                    "%", "${fmtBytes(ov.root_used)} von ${fmtBytes(ov.root_total)}", frac = boden
                )
            }
            if (d.einrichtung.isNotEmpty()) Einrichtungskarte(
                d.einrichtung,
                d.einrichtungOffen,
                d.onEinrichtung,
                d.einrichtungAus,
                d.onEinrichtungAus
            )
            (d.verlauf?.takeIf { verlauf -> verlauf.series.any { it.points.size > 1 } })?.let { verlauf ->
                Karte {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Auslastung",
                            color = ink,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f)
                        )
                        // Colours cycle by index. End padding is only added after the first entry,
                        // to separate it from the second.
                        verlauf.series.forEachIndexed { i, serie ->
                            Punkt(chartColors[i % chartColors.size], 8)
                            Text(
                                " ${serie.label}",
                                color = leise,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(end = if (i == 0) 12.dp else 0.dp)
                            )
                        }
                    }
                    LineChart(verlauf, Modifier.fillMaxWidth().height(140.dp))
                    Text(
                        "Letzte 6 Stunden", color = leise, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
            }
            // The Kurzbefund card is only shown on a single host, and only when services or
            // packages are known.
            if (d.einzeln && (d.dienste != null || d.pakete != null)) {
                Karte(Modifier.bringIntoViewRequester(alarmen)) {
                    Kartentitel("Kurzbefund")
                    d.dienste?.let {
                        val defekt = it.auffaellig.size
                        val text = when {
                            defekt == 0 -> "${it.laufend} laufen"
                            defekt == 1 -> "1 ausgefallen"
                            else -> "$defekt ausgefallen"
                        }
                        // This row is marked last only when no package rows follow it.
                        Angabe(
                            "Dienste",
                            text,
                            if (defekt == 0) body else red,
                            last = d.pakete == null
                        )
                    }
                    d.pakete?.let {
                        val offen = it.offen ?: 0
                        val sicherheit = it.sicherheit ?: 0
                        Angabe(
                            "Aktualisierungen",
                            when {
                                // This test must come before offen == 0, because a null count
                                // defaults to 0 and would otherwise show as "auf dem Stand".
                                it.offen == null -> "–"
                                offen == 0 -> "auf dem Stand"
                                // A security count is only reported when offen is above zero.
                                sicherheit > 0 -> "$offen offen, $sicherheit sicherheitsrelevant"
                                else -> "$offen offen"
                            },
                            if (sicherheit > 0) amber else body
                        )
                        Angabe(
                            "Neustart",
                            if (it.neustart_noetig) "steht aus" else "nicht nötig",
                            if (it.neustart_noetig) amber else body
                        )
                        Angabe(
                            "Automatische Updates",
                            if (it.automatik) "eingerichtet" else "nicht eingerichtet",
                            last = true
                        )
                        // Buttons only appear when a handler is set. false requests updates and
                        // true requests a restart.
                        d.onWartung?.let { wartung ->
                            Row(
                                Modifier.fillMaxWidth().padding(top = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                OutlinedButton(
                                    { wartung(false) }, Modifier.weight(1f),
                                    shape = RoundedCornerShape(10.dp),
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
                                ) {
                                    Text("Aktualisieren", fontSize = 13.sp, color = ink)
                                }
                                OutlinedButton(
                                    { wartung(true) }, Modifier.weight(1f),
                                    shape = RoundedCornerShape(10.dp),
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
                                ) {
                                    Text("Neu starten", fontSize = 13.sp, color = ink)
                                }
                            }
                        }
                    }
                }
            }
            // Problem services come first, then watched ones whose name is not already listed,
            // capped at 8. An empty result drops the card.
            d.dienste?.let { dienste ->
                (dienste.auffaellig + dienste.wache.filter { leise ->
                    dienste.auffaellig.none { it.name == leise.name }
                }).take(8).takeIf { it.isNotEmpty() }
            }?.let { wache ->
                Karte(
                    Modifier.bringIntoViewRequester(protz),
                    PaddingValues(horizontal = 16.dp,
                        vertical = 14.dp)) {
                    // The header shows the service's own laufend count, not the number of rows
                    // listed.
                    Kartentitel("Dienste", "${d.dienste?.laufend ?: 0} laufen")
                    wache.forEachIndexed { i, dienst ->
                        val laeuft = dienst.aktiv == "active"
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable {
                                d.onService(dienst)
                            }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Active is green, failed is red, and any other state is amber.
                            Markenzeichen(
                                arrayOf(dienst.name, dienst.text), zeichenDienst, 34,
                                if (laeuft) green else if (dienst.aktiv == "failed") red else amber
                            )
                            Spacer(Modifier.width(13.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    dienst.name.removeSuffix(".service"),
                                    color = ink,
                                    fontSize = 14.5.sp,
                                    fontWeight = FontWeight.Medium,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                                if (!dienst.text.isNullOrBlank()) Text(
                                    dienst.text,
                                    color = leise,
                                    fontSize = 12.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                            // States other than active and failed are shown as their raw text.
                            Text(
                                if (laeuft) "läuft" else if (dienst.aktiv == "failed") "ausgefallen" else dienst.aktiv,
                                color = if (laeuft) leise else if (dienst.aktiv == "failed") red else amber,
                                fontSize = 12.5.sp
                            )
                        }
                        // A divider goes between rows, with none after the last one.
                        if (i < wache.size - 1) HorizontalDivider(color = linie)
                    }
                }
            }
            // Network cards are shown only on a single host, and the backup card only otherwise.
            if (d.einzeln) d.netz?.let { Netzkarten(it) }
            if (!d.einzeln) d.backup?.let { b ->
                Karte {
                    Kartentitel("Sicherung", b.storage)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Punkt(
                            color = when {
                                // A running backup takes precedence over a failed last run. A
                                // missing result counts as green.
                                b.laeuft -> orange
                                b.letzter_ok == false -> red
                                else -> green
                            }, groesse = 8
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(b.state ?: "keine Angabe", color = body, fontSize = 14.sp)
                    }
                    // Progress arrives as a percentage, so 50 becomes 0.5.
                    if (b.laeuft) Fortschritt(
                        (b.fortschritt / 100).toFloat(),
                        Modifier.padding(top = 10.dp), orange
                    )
                }
            }
            // Only active storages with a known positive total are listed. A null total counts as
            // 0 and is dropped.
            val alle = ov.storage.filter { it.active && (it.total ?: 0L) > 0L }
            if (alle.isNotEmpty()) Karte(Modifier.bringIntoViewRequester(ispec)) {
                Kartentitel(if (d.einzeln) "Dateisysteme" else "Speicher", "${alle.size}")
                alle.forEach { Speicherzeile(it.name, it.used, it.total) }
            }
            (d.sensoren?.let { s ->
                listOfNotNull(
                    s.cpu_temp?.let { Triple("CPU", it, 80.0 to 90.0) },
                    s.gpu_temp?.let { Triple("GPU", it, 75.0 to 90.0) }
                ) + s.nvme.map {
                    // Each pair is (warning, critical) in °C: CPU 80/90, GPU 75/90, NVMe 60/70.
                    // The card also appears when only a wattage is known.
                    Triple(it.name.uppercase(), it.temp, 60.0 to 70.0)
                }
            } ?: emptyList()).takeIf { it.isNotEmpty() || d.strom?.watt != null }?.let { sensoren ->
                Karte {
                    Kartentitel("Temperaturen")
                    sensoren.chunked(3).forEach { reihe ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            reihe.forEach { (name, temp, stufen) ->
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        "%.0f °C".format(Locale.GERMANY, temp),
                                        color = when {
                                            // The critical threshold is checked first. A CPU at 85
                                            // °C is amber, and at 90 °C it is red.
                                            temp >= stufen.second -> red
                                            temp >= stufen.first -> amber
                                            else -> ink
                                        }, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                                        fontFamily = kopf
                                    )
                                    Text(name, color = leise, fontSize = 12.sp)
                                }
                            }
                            // Short rows are padded with spacers so each cell keeps a third of the
                            // width. Four sensors give rows of 3 and 1, and the second row gets 2
                            // spacers.
                            repeat(3 - reihe.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                    d.strom?.watt?.let { watt ->
                        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = linie)
                        Angabe(
                            "Rack-Strom",
                            "%.0f W".format(Locale.GERMANY, watt),
                            last = true
                        )
                    }
                }
            }
            // Only the second slash-separated part of pve_version is shown, so "a/8.1/x" gives
            // "8.1". Without a slash the whole string stays.
            Text(
                (if (d.einzeln) ov.os ?: "" else "Proxmox VE ${ov.pve_version?.substringAfter('/')?.substringBefore('/') ?: ""}") + (ov.cpu_model?.let { " · $it" }
                    ?: ""),
                color = leise,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier.padding(horizontal = 4.dp)
            )
        }
    }
}
