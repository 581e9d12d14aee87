/*
 * Holds the app's shared Compose look: two variable-font families with a Material 3 typography
 * built from them, stroked and filled 24-unit vector icons made from SVG path strings, and
 * composables for the account avatar, the bottom bar and the backups screen. Brand icon paths go
 * through normalizePath before addPathNodes parses them, and the results are cached per key in
 * markenbilder. aelterAls compares dotted version numbers. SicherungenInhalt merges a local backup
 * status, a PBS status and the guest list into one scrolling column of cards, with guest groups
 * sorted by problem rank.
 */
package org.synonia.proxdash

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.text.style.TextOverflow
import java.util.Locale

/** Plus Jakarta für Überschriften, Inter für den übrigen Text. */
val Kopf = FontFamily(
    schnitt(R.font.plus_jakarta, 600),
    schnitt(R.font.plus_jakarta, 700),
    schnitt(R.font.plus_jakarta, 800),
)

/**
 * Body family with weights 400 to 700, while Kopf covers 600 to 800; each entry points at the same
 * variable font resource, fixed to one weight by schnitt.
 */
val Schrift = FontFamily(
    schnitt(R.font.inter, 400),
    schnitt(R.font.inter, 500),
    schnitt(R.font.inter, 600),
    schnitt(R.font.inter, 700),
)

/**
 * The declared weight and the variation axis get the same value, so schnitt(R.font.inter, 600)
 * both matches lookups for FontWeight(600) and renders the variable font at wght 600; the opt-in
 * is needed because variationSettings is experimental API.
 */
@OptIn(ExperimentalTextApi::class)
internal fun schnitt(res: Int, gewicht: Int) = Font(
    res, weight = FontWeight(gewicht),
    variationSettings = FontVariation.Settings(FontVariation.weight(gewicht))
)

/**
 * Zero tracking, applied to the title, body and label styles in place of the Material default
 * letter spacing.
 */
private val eng = 0.sp

/**
 * Only families and spacing change; sizes, line heights and weights stay the Material defaults.
 * Display styles use Schrift, while headline styles and titleLarge use Kopf.
 */
val Typo = run {
    val basis = Typography()
    basis.copy(
        displayLarge = basis.displayLarge.copy(fontFamily = Schrift),
        displayMedium = basis.displayMedium.copy(fontFamily = Schrift),
        displaySmall = basis.displaySmall.copy(fontFamily = Schrift),
        headlineLarge = basis.headlineLarge.copy(fontFamily = Kopf),
        headlineMedium = basis.headlineMedium.copy(fontFamily = Kopf),
        headlineSmall = basis.headlineSmall.copy(fontFamily = Kopf),
        titleLarge = basis.titleLarge.copy(fontFamily = Kopf),
        titleMedium = basis.titleMedium.copy(fontFamily = Schrift, letterSpacing = eng),
        titleSmall = basis.titleSmall.copy(fontFamily = Schrift, letterSpacing = eng),
        bodyLarge = basis.bodyLarge.copy(fontFamily = Schrift, letterSpacing = eng),
        bodyMedium = basis.bodyMedium.copy(fontFamily = Schrift, letterSpacing = eng),
        bodySmall = basis.bodySmall.copy(fontFamily = Schrift, letterSpacing = eng),
        labelLarge = basis.labelLarge.copy(fontFamily = Schrift, letterSpacing = eng),
        labelMedium = basis.labelMedium.copy(fontFamily = Schrift, letterSpacing = eng),
        labelSmall = basis.labelSmall.copy(fontFamily = Schrift, letterSpacing = eng),
    )
}

// ── Eigene Vektorsymbole (einheitliche Strichstärke, rund gespitzt)
private fun strich(name: String, vararg pfade: String): ImageVector {
    // A 24x24 viewport on a 24dp canvas maps path coordinates one to one onto dp.
    val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    // Each path string becomes its own stroked path with the same 1.9 width and round caps and
    // joins, so all icons share one line style.
    for (p in pfade) {
        b.addPath(
            addPathNodes(p), stroke = SolidColor(Color.Black), strokeLineWidth = 1.9f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
        )
    }
    return b.build()
}

val ZeichenUebersicht = strich("uebersicht", "M4 5h7v7H4z", "M13 5h7v4h-7z", "M13 11h7v8h-7z", "M4 14h7v5H4z")
/**
 * "h.01" draws an almost zero-length segment that the round cap turns into a dot about 1.9 units
 * wide.
 */
val ZeichenGaeste = strich("gaeste", "M4 5h16v6H4z", "M4 13h16v6H4z", "M7.5 8h.01", "M7.5 16h.01")
val ZeichenVerlauf = strich("verlauf", "M4 19V5", "M4 19h16", "M7 15l4-5 3 3 5-7")
val ZeichenSicherung = strich("sicherung", "M12 3 5 6v5.5c0 4.3 2.9 7.6 7 9.5 4.1-1.9 7-5.2 7-9.5V6z", "m9 12 2.2 2.2L15.2 10")
val ZeichenMehr = strich("mehr", "M5 7h14", "M5 12h14", "M5 17h14")
val ZeichenKiste = strich("kiste", "M12 3l8 4.5v9L12 21l-8-4.5v-9z", "M4 7.5l8 4.5 8-4.5", "M12 12v9")
val ZeichenBildschirm = strich("bildschirm", "M4 5h16v11H4z", "M9 20h6", "M12 16v4")
/**
 * The centre circle is two relative arcs written in compact form, where the arc flags run straight
 * into the following number.
 */
val ZeichenDienst = strich("dienst", "M12 8.5a3.5 3.5 0 100 7 3.5 3.5 0 000-7z",
    "M12 3v3", "M12 18v3", "M3 12h3", "M18 12h3", "M5.6 5.6l2.1 2.1", "M16.3 16.3l2.1 2.1",
    "M5.6 18.4l2.1-2.1", "M16.3 7.7l2.1-2.1")

/**
 * Trennt Befehle und Zahlen eines kompakten SVG-Pfads einheitlich durch Leerzeichen.
 */
fun normalizePath(d: String): String {
    // Room is reserved beyond the input length because a separator is added after every token.
    val out = StringBuilder(d.length + 64)
    // zahlen counts numbers since the last command letter; befehl remembers that letter so arc
    // flags can be recognised.
    var i = 0; var zahlen = 0; var befehl = ' '
    // Example: "a3.5 3.5 0 100 7" gives "a 3.5 3.5 0 1 0 0 7 ". After three numbers zahlen is 3,
    // so "1" and "0" are taken as single-digit flags, and the remaining "0" and "7" are read as
    // numbers.
    while (i < d.length) {
        val c = d[i]
        when {
            // An exponent "e" is consumed inside the number scan, so any letter reaching this
            // branch starts a new command and resets the argument count.
            c.isLetter() -> { out.append(c).append(' '); zahlen = 0; befehl = c; i++ }
            c == ' ' || c == ',' || c == '\n' || c == '\t' -> i++
            // Beim Bogen sind das 4. und 5. Argument einstellige Flags,
            // die auch ohne Trenner aufeinander folgen dürfen.
            (befehl == 'a' || befehl == 'A') && (zahlen % 7 == 3 || zahlen % 7 == 4) &&
                (c == '0' || c == '1') -> { out.append(c).append(' '); i++; zahlen++ }
            else -> {
                // A leading sign belongs to the number, so "7-5" splits into "7" and "-5".
                val start = i; if (c == '+' || c == '-') i++
                var punkt = false
                // A second "." ends the number, so ".5.5" yields ".5" and ".5". An exponent
                // consumes "e" plus the next sign or digit and also blocks any later decimal
                // point.
                while (i < d.length) {
                    val ch = d[i]
                    if (ch.isDigit()) i++
                    else if (ch == '.' && !punkt) { punkt = true; i++ }
                    else if ((ch == 'e' || ch == 'E') &&
                        i + 1 < d.length && (d[i + 1].isDigit() || d[i + 1] == '-' || d[i + 1] == '+')
                    ) { punkt = true; i += 2 }
                    else break
                }
                // If nothing was consumed, the character is neither sign, digit nor point; it is
                // dropped so the loop always advances. A bare sign is still emitted as a token.
                if (i == start) i++ else { out.append(d, start, i).append(' '); zahlen++ }
            }
        }
    }
    return out.toString()
}

/** Markenpfad als gefülltes Symbol, je Schlüssel zwischengespeichert. */
internal fun markenbild(schluessel: String, m: Marke): ImageVector {
    // The cache is keyed only by schluessel: a later call with the same key but a different Marke
    // returns the first vector built.
    return markenbilder.getOrPut(schluessel) {
        val b = ImageVector.Builder(schluessel, 24.dp, 24.dp, 24f, 24f)
        // Brand paths are filled rather than stroked, and they are normalised first because
        // compact path strings may lack separators.
        b.addPath(addPathNodes(normalizePath(m.pfad)), fill = SolidColor(Color.Black))
        b.build()
    }
}

/**
 * Entries are added in markenbild and never removed here, so the cache lasts as long as the
 * process.
 */
private val markenbilder = mutableMapOf<String, ImageVector>()

/** Kontobild, optional ein Knopf. */
@Composable
fun Kontobild(kuerzel: String, bitmap: ImageBitmap?, groesse: Int, onClick: (() -> Unit)? = null) {
    // Click handling is attached only when onClick is given. It is applied after clip, so the
    // touch area and ripple follow the circle.
    val tippen = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Box(
        modifier = Modifier
            .size(groesse.dp)
            .clip(CircleShape)
            .background(orange.copy(alpha = 0.16f))
            .then(tippen),
        contentAlignment = Alignment.Center
    ) {
        // A bitmap is cropped to fill the circle; without one, the initials are shown instead.
        if (bitmap != null) {
            Image(
                bitmap = bitmap, contentDescription = "Konto",
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
            )
        } else {
            // The initials' size is 37.5 % of the diameter, so groesse 40 gives 15 sp.
            Text(kuerzel, color = orange, fontSize = (groesse * 0.375f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Draws a divider above a navigation bar with one item per entry in reiter; the list index serves
 * as both the selection value and the callback argument.
 */
@Composable
fun Fussleiste(reiter: List<Reiter>, aktiv: Int, onWahl: (Int) -> Unit) {
    Column {
        HorizontalDivider(color = linie)
        NavigationBar(containerColor = bg, tonalElevation = 0.dp) {
            // aktiv is compared with the list index, so a value outside the list leaves no item
            // selected. Each item's tour key is "reiter-" followed by r.name.
            reiter.forEachIndexed { i, r ->
                NavigationBarItem(
                    selected = aktiv == i,
                    onClick = { onWahl(i) },
                    icon = { AnsichtFussleisteIcon(r)() },
                    // Ziel für den App-Rundgang
                    modifier = Modifier.tourziel("reiter-${r.name}"),
                    label = { AnsichtFussleisteText(r, aktiv, i)() },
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
    // The regex must match the whole string, so inputs such as "7.4-1", "" or null count as not
    // older.
    if (version == null || !Regex("\\d+(\\.\\d+)*").matches(version)) return false
    // Parts are all digits here, so toIntOrNull fails only on overflow, and such a part is treated
    // as 0.
    val stand = version.split('.').map { it.toIntOrNull() ?: 0 }
    // Parts are compared in order and missing ones count as 0. For limit 7,4: "7.3" is older (3 <
    // 4), while "7.4", "7.4.9" and "8" are not. An empty limit always gives false.
    for (i in grenze.indices) {
        val v = stand.getOrElse(i) { 0 }
        if (v != grenze[i]) return v < grenze[i]
    }
    return false
}

/**
 * Backups screen. It shows an error line, then either a spinner, an "empty PBS" card or a status
 * card, then one card per datastore and a per-guest list of the latest PBS backups.
 */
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
    fun vmid(group: PbsGroup): Int? = pbsGroupVmid(group)

    // Current time in epoch seconds, the unit in which g.last is compared and passed to
    // fmtDuration.
    val now = System.currentTimeMillis() / 1000
    val groups = pbs?.groups ?: emptyList()
    // If guests share a vmid, associate keeps the last one; a null name becomes "", which the
    // blank check later filters out.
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

        // With neither status present, the spinner appears only when there is no error.
        // return@Column then ends the column, so an error is shown on its own.
        if (b == null && pbs == null) {
            if (fehler == null) Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = orange, strokeWidth = 3.dp)
            }
            return@Column
        }

        // A reachable PBS with no datastores and no groups shows the "nothing backed up" card, but
        // only in remote mode; in local mode the status card is used.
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
            Karte { SicherungenInhaltKarte(groups, now, pbs, guests) }
        } else if (b != null) {
        Karte {
            // trim drops the trailing space when job is null, leaving just "Auftrag".
            Kartentitel(if (lokal) "Auftrag ${b.job ?: ""}".trim() else "Stand", b.storage)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Colour priority: a running job is orange, a failed last run is red, and anything
                // else, including an unknown letzter_ok, is green.
                Punkt(if (b.laeuft) orange else if (b.letzter_ok == false) red else green, 9)
                Spacer(Modifier.width(10.dp))
                Text(b.state ?: "…", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            if (b.laeuft) {
                Fortschritt((b.fortschritt / 100).toFloat(), Modifier.padding(top = 12.dp), orange)
                // Only present parts are joined, each carrying its own separator: percent 40, no
                // speed and runtime "3:10" give " (40 %) · 3:10".
                val qualifier = listOfNotNull(b.aktuell_prozent?.let { " ($it %)" },
                    b.geschwindigkeit_mbs?.let { " · $it MB/s" }, b.laufzeit?.let { " · $it" }).joinToString("")
                Text("Gast ${b.aktuell ?: "–"}$qualifier",
                    color = leise, fontSize = 12.5.sp, modifier = Modifier.padding(top = 8.dp))
                // Only the last six finished guests are listed; an entry whose dauer is "FEHLER"
                // is drawn in red.
                b.erledigt.takeLast(6).forEach {
                    Text("✓ ${it.vmid}  ${it.dauer ?: ""}  ${it.groesse ?: ""}",
                        color = if (it.dauer == "FEHLER") red else leise, fontSize = 12.sp)
                }
            } else {
                val meta = if (lokal) "${b.gaeste} Gäste · täglich ${b.zeitplan ?: "–"}"
                           else "${b.gaeste} Gäste im Backup Server"
                Text(meta, color = leise, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                // The start button appears only for local backups that are not currently running.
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
                // The German locale gives a decimal comma, so a dedup value of 2.345 shows as
                // "Dedup 2,3"; without a value the card has no subtitle.
                Kartentitel("Datastore ${ds.store}", ds.dedup?.let { "Dedup %.1f".format(Locale.GERMANY, it) })
                Speicherzeile("Belegt", ds.used, ds.total)
                Text("${fmtBytes(ds.avail)} frei", color = leise, fontSize = 12.sp)
            }
        }

        if (groups.isNotEmpty()) {
            Karte(pad = PaddingValues(horizontal = 16.dp, vertical = 14.dp)) {
                // 0 = Prüfung fehlgeschlagen, 1 = älter als 36 h, 2 = aktuell
                fun rang(g: PbsGroup): Int =
                    if (g.verify == "failed") 0 else if ((now - g.last) > 36 * 3600) 1 else 2

                Kartentitel("Letzte Sicherung je Gast", groups.size.toString())
                // Groups are sorted by rank, so problems come first, then by vmid with non-numeric
                // ids last, then by id text as a tie-breaker.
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
                            // The id label appears in the second line only when the first line
                            // shows the guest name, so it is never repeated.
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
                    // Dividers go between rows, not after the last one; sorted has the same size
                    // as groups.
                    if (i < groups.size - 1) HorizontalDivider(color = linie)
                }
            }
        }
        }
    }
}

/** Liest die VM-ID aus einer Sicherungsgruppe ("vm/123") als Zahl, sonst null. */
internal fun pbsGroupVmid(gruppe: PbsGroup): Int? = gruppe.id.substringAfter('/').toIntOrNull()
