/*
 * Builds the app's Compose screens and the small building blocks they share: cards, key-figure
 * tiles, progress bars, status dots, brand icons and the header bar. UebersichtInhalt turns one
 * UebersichtDaten into a scrolling column of cards, from the status summary and key figures
 * through services, storage and temperatures to a footer line. A tapped alert goes from
 * Meldungszeile through the remembered onAlert lambda into uebersichtAlertAction, which switches
 * tab, opens a service, or scrolls to a card through a BringIntoViewRequester attached further
 * down. einrichtungspunkte builds the checklist that Einrichtungskarte draws. GaesteInhalt and
 * ContainerInhalt keep their own filter, search and sort state while the lists themselves come
 * from their callers.
 */
package org.synonia.proxdash

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextOverflow
import java.util.Locale
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import kotlinx.coroutines.delay
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.mutableIntStateOf

// Brand mark: picks a brand from the given texts and draws its icon, or the fallback
// vector, inside a rounded box, with an optional coloured badge.
@Composable
fun Markenzeichen(
    texte: Array<String?>,
    ersatz: ImageVector,
    groesse: Int = 40,
    farbe: Color? = null,
) {
    // The box size is kept as a float so the other sizes scale with it: corners are 28% and the
    // icon 56% of the box, which for the default 40 gives 11.2dp corners and a 22.4dp icon.
    val f = groesse.toFloat()
    val gestalt = RoundedCornerShape((f * 0.28f).dp)
    // The texts are spread into remember's keys, so the lookup reruns only when one of them
    // changes. The result pairs the recognised key with its MARKEN entry. It is null when
    // erkenneMarke returns no key or when MARKEN has no entry for that key.
    val treffer = remember(*texte) {
        val schluessel = erkenneMarke(*texte)
        schluessel?.let { MARKEN[it] }?.let { schluessel to it }
    }
    Box(Modifier.size(f.dp)) {
        Box(
            Modifier
                .fillMaxSize()
                .clip(gestalt)
                .background(flaecheHoch)
                .border(1.dp, linie, gestalt),
            contentAlignment = Alignment.Center,
        ) {
            // Both branches draw an icon at 56% of the box, so a recognised brand and the fallback
            // take up the same space.
            if (treffer != null) {
                val (schluessel, marke) = treffer
                val markenFarbe = Color(marke.farbe)
                // Luminance runs from 0 for black to 1 for white and picks the contrast correction
                // below.
                val lum = markenFarbe.luminance()
                // Farbe je Modus angleichen: im dunklen Modus sehr dunkle Marken aufhellen,
                // im hellen Modus sehr helle Marken abdunkeln.
                val darstellung = if (Look.dark) when {
                    lum < 0.03f -> body
                    lum < 0.12f -> androidx.compose.ui.graphics.lerp(markenFarbe, Color.White, 0.28f)
                    else -> markenFarbe
                } else when {
                    lum > 0.70f -> androidx.compose.ui.graphics.lerp(markenFarbe, Color.Black, 0.40f)
                    else -> markenFarbe
                }
                // markenbild gets both the key and the entry, and the entry's titel also serves as
                // the accessibility description.
                Icon(
                    markenbild(schluessel, marke),
                    contentDescription = marke.titel,
                    modifier = Modifier.size((f * 0.56f).dp),
                    tint = darstellung,
                )
            } else {
                // The fallback vector is tinted with the muted colour and has no content
                // description.
                Icon(ersatz, null, Modifier.size((f * 0.56f).dp), tint = leise)
            }
        }
        // The badge is drawn only when a colour is given. A 13dp disc in the surface colour, moved
        // 3dp past the bottom-right corner, frames the 9dp dot so it stands clear of the rounded
        // box's border.
        if (farbe != null) {
            Box(
                Modifier.align(Alignment.BottomEnd).offset(3.dp, 3.dp).size(13.dp)
                    .clip(CircleShape).background(flaeche),
                contentAlignment = Alignment.Center,
            ) { Punkt(farbe, 9) }
        }
    }
}

// ---------------- Bausteine ----------------

@Composable
fun Karte(modifier: Modifier = Modifier, pad: PaddingValues = PaddingValues(16.dp), content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so callers can attach things such as a
    // bringIntoViewRequester to the whole card. Clipping comes before the background so the fill
    // follows the 14dp corners, and the padding comes last so it lies inside the border.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(flaeche)
            .border(1.dp, linie, RoundedCornerShape(14.dp))
            .padding(pad), content = content
    )
}

/**
 * Card heading: the title takes all remaining width through weight, which pushes the optional sub
 * text to the right edge. The 10dp bottom padding separates it from the card body.
 */
@Composable
fun Kartentitel(text: String, sub: String? = null) {
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        if (sub != null) Text(sub, color = leise, fontSize = 12.sp)
    }
}

/**
 * Traffic-light colour for a fill share, checked from the highest threshold down so each value
 * lands in one band: 0.95 gives red, 0.85 amber, 0.5 the normal bar colour.
 */
fun ampel(anteil: Float): Color = when {
    anteil >= 0.9f -> red
    anteil >= 0.8f -> amber
    else -> bar
}

/** Horizontaler Füllbalken. Farbe nach Schwellen, wenn nicht explizit gesetzt. */
@Composable
fun Fortschritt(f: Float, modifier: Modifier = Modifier, col: Color = ampel(f)) {
    // The track is drawn first and the fill on top of it. The default col is worked out from f
    // through ampel, so passing a colour replaces the thresholds.
    Canvas(modifier.fillMaxWidth().height(6.dp)) {
        val r = CornerRadius(size.height / 2)
        drawRoundRect(spur, cornerRadius = r)
        // Clamping keeps a share below 0 or above 1 from drawing outside the track. A share under
        // 0.005 draws no fill at all.
        val frac = f.coerceIn(0f, 1f)
        // The fill is never narrower than the bar is high, so a small nonzero share still shows as
        // a round dot. On a bar 200px wide and 6px high, a share of 0.01 would give 2px and is
        // widened to 6px.
        if (frac >= 0.005f) drawRoundRect(col, size = androidx.compose.ui.geometry.Size(maxOf(size.height, size.width * frac), size.height), cornerRadius = r)
    }
}

/** Kleiner Status-Punkt. */
@Composable
fun Punkt(farbe: Color, groesse: Int = 8) {
    Box(Modifier.size(groesse.dp).clip(CircleShape).background(farbe))
}

/**
 * Key-figure tile, written as an expression body around Karte with tighter padding. It shows an
 * optional donut before the label, an optional sparkline under the label row, and the large value
 * with its unit at the bottom.
 */
@Composable
fun Kennzahl(
    name: String,
    wert: String,
    modifier: Modifier = Modifier,
    einheit: String = "",
    hinweis: String = "",
    anteil: Float? = null,
    ohneLinie: Boolean = false,
    daten: List<List<Double>>? = null,
) = Karte(modifier, PaddingValues(horizontal = 14.dp, vertical = 11.dp)) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The donut and its spacer are added together and only when a share is given, so
            // without one the label starts at the left edge.
            if (anteil != null) {
                Donut(anteil, linie)
                Spacer(Modifier.width(12.dp))
            }
            Text(
                name, color = leise, fontSize = 11.sp,
                letterSpacing = 0.8.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // An empty hint is skipped entirely, so callers pass "" to mean no hint.
            if (hinweis.isNotEmpty()) {
                Text(hinweis, color = leise, fontSize = 11.sp,
                    modifier = Modifier.padding(start = 8.dp),
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        // ohneLinie is used only here, where it is passed on to SparklineKarte with the series.
        // With a sparkline present, the value row's top padding drops from 8dp to 6dp.
        if (daten != null) {
            SparklineKarte(daten, ohneLinie)
        }
        // weight with fill = false lets the value take only the width it needs, up to what is
        // left, so the unit stays right beside it.
        Row(verticalAlignment = Alignment.Bottom,
            modifier = Modifier.padding(top = if (daten != null) 6.dp else 8.dp)) {
            // Breite Anzeige (zB "1.4 von 7.0 TiB") darf auf zwei Zeilen brechen,
            // statt mit "..." abgeschnitten zu werden.
            Text(
                wert, color = ink, fontSize = 24.sp,
                fontWeight = FontWeight.Bold, fontFamily = Schrift,
                maxLines = 2, modifier = Modifier.weight(1f, fill = false),
            )
            // The row is bottom-aligned, so the 12sp unit sits low beside the 24sp value. Its 3dp
            // bottom padding raises it slightly from the row's bottom edge.
            if (einheit.isNotEmpty()) {
                Text(einheit, color = leise, fontSize = 12.sp,
                    fontWeight = FontWeight.Medium, fontFamily = Schrift,
                    modifier = Modifier.padding(start = 6.dp, bottom = 3.dp))
            }
        }
    }
}

// Zeile "Bezeichnung  Wert"; ein langer Wert umbricht, statt abzuschneiden.
@Composable
fun Angabe(name: String, wert: String, farbe: Color = body, ohneLinie: Boolean = false) {
    FlowRow(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(name, color = leise, fontSize = 14.sp, maxLines = 1,
            modifier = Modifier.padding(end = 16.dp))
        Text(wert, color = farbe, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
    // The divider is drawn by default, so the last row of a group passes ohneLinie to avoid a
    // trailing line.
    if (!ohneLinie) HorizontalDivider(color = linie)
}

// Zeile mit Name, belegt/gesamt und einem Fortschrittsbalken.
@Composable
fun Speicherzeile(name: String, belegt: Long?, gesamt: Long?) {
    // The bar share comes from frac. fmtBytes gets both byte values just as they were passed in,
    // nulls included.
    val anteil = frac(belegt, gesamt)
    Column(Modifier.padding(vertical = 7.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, color = body, fontSize = 14.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // The label reads "<used> von <total>" and stays on one line beside the name, which
            // gives way and ellipsizes first because it carries the weight.
            Text("${fmtBytes(belegt)} von ${fmtBytes(gesamt)}", color = leise, fontSize = 12.sp,
                maxLines = 1, modifier = Modifier.padding(start = 10.dp))
        }
        Fortschritt(anteil, Modifier.padding(top = 6.dp))
    }
}

/**
 * Whole-number percent using German locale formatting, for example 45.6 becomes "46" and 99.5
 * becomes "100".
 */
fun prozent(v: Double): String = String.format(Locale.GERMANY, "%.0f", v)

/**
 * Header bar. The status-bar insets are applied before the inner padding, so the 12dp vertical
 * padding begins below the system bar. The left zone is clickable only when mitWechsel is set, and
 * the account picture at the right has its own handler.
 */
@Composable
fun Kopfleiste(titel: String, untertitel: String, punkt: Color?, mitWechsel: Boolean, kuerzel: String, onWechsel: () -> Unit, onAvatar: () -> Unit, os: String? = null, bild: ImageBitmap? = null) {
  Row(
    Modifier.fillMaxWidth().background(bg)
      .windowInsetsPadding(WindowInsets.statusBars)
      .padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Standort-Zone (Pfeil + Zeichen + Titel). Der Knopf dehnt sie zu einem
    // breiten Antipp-Ziel; ohne Zurück-Stufe ist sie kein Knopf.
    Row(
      Modifier.weight(1f).tourziel("kopf").clip(RoundedCornerShape(12.dp))
        .clickable(enabled = mitWechsel, onClick = onWechsel),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The back arrow appears under the same condition that enables the click, so the arrow and
      // the tap target always appear together.
      if (mitWechsel) Icon(Icons.AutoMirrored.Filled.ArrowBack, "Alle Standorte",
        Modifier.padding(end = 10.dp).size(22.dp), tint = leise)

      // Markenzeichen – feste Größe
      Markenzeichen(arrayOf(os), ZeichenGaeste, 44)
      Spacer(Modifier.width(13.dp))
      // The title column takes the width left between the brand mark and the account picture, and
      // the single-line title ellipsizes within it.
      Column(Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(titel, Modifier.weight(1f),
            color = ink, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold,
            fontFamily = Kopf, letterSpacing = (-0.5).sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
          // The spacer sits in the same branch, so there is no gap when punkt is null.
          if (punkt != null) { Punkt(punkt, 7); Spacer(Modifier.width(7.dp)) }
          Text(untertitel, color = leise, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
      }
    }
    Spacer(Modifier.width(12.dp))
    // This sits outside the clickable zone, so a tap here calls onAvatar and never onWechsel.
    Kontobild(kuerzel, bild, 40, onAvatar)
  }
}

/**
 * Stellt zusammen, was am Server oder Host noch einzurichten ist: ausstehende Updates,
 * ein veralteter Agent, die gemeldeten Fähigkeiten [schalter] und der Stand der Benachrichtigungen.
 */
fun einrichtungspunkte(
    einzeln: Boolean,
    schalter: Map<String, Boolean>,
    agent: String?,
    pushAktiv: Boolean?,
    update: UpdateStand?,
): List<Einrichtungspunkt> {
    // Items are added in a fixed order: the ready update, the outdated-agent notice, three items
    // for either the single-server or the host branch, and the notification item last. A missing
    // map key reads as false for most switches, because null == true is false.
    val liste = ArrayList<Einrichtungspunkt>()

    // The update item appears only for a non-blank version. A grund of "melden" picks the first
    // explanation and any other value picks the second. Only the two agent items pass the trailing
    // true.
    if (update != null && !update.version.isBlank()) {
        liste.add(
            Einrichtungspunkt(
                "Agent ${update.version} liegt bereit",
                false,
                if (update.grund == "melden") "Für diesen Server ist eingestellt, dass du Updates selbst einspielst."
                else "Diese Fassung ändert auch Teile, die außerhalb des abgeschotteten Agenten laufen. So etwas spielt der Agent nie von selbst ein.",
                "proxdash-agent aktualisieren",
                true,
            )
        )
    }

    // Vor 0.5.2 gab es keine Selbstaktualisierung.
    if (aelterAls(agent, 0, 5, 2)) {
        // aelterAls gets the agent string and the version parts 0, 5 and 2 and decides alone
        // whether this item appears. Its command is offered with erledigt false.
        liste.add(
            Einrichtungspunkt(
                "Agent $agent ist veraltet",
                false,
                "Er stammt aus der Zeit vor der Selbstaktualisierung und bleibt auf diesem Stand. Einmal am Server ausführen – danach hält er sich selbst aktuell.",
                "curl -fsSL https://relay.example/install.sh | sudo sh",
                true,
            )
        )
    }

    // The single-server branch and the host branch each add exactly three items, so the list
    // always ends up with four items plus up to two agent notices.
    if (einzeln) {
        // Both switches must be reported as true. If either is missing or false, the item counts
        // as not done and its command is offered. Once it is done, the command is null, so nothing
        // is offered for copying.
        val fern = schalter["fernzugriff"] == true && schalter["zweitfaktor"] == true
        liste.add(
            Einrichtungspunkt(
                "Protokolle ansehen, Dienste neu starten",
                fern,
                if (fern) "Eingeschaltet. Dienst antippen für Protokoll und Neustart; fürs Handy einmal koppeln: proxdash-agent geraete neu"
                else "Aus, bis du es am Server einschaltest. Der Befehl zeigt einen QR-Code für deine Authenticator-App.",
                if (fern) null else "proxdash-agent fernzugriff",
            )
        )
        // The watch-list command is shown only while no watch list is reported. The string with
        // its escaped quotes is copied as it stands.
        val wache = schalter["wachliste"] == true
        liste.add(
            Einrichtungspunkt(
                "Bestimmte Dienste beobachten",
                wache,
                if (wache) "Eine Wachliste ist hinterlegt."
                else "Ausgefallene Dienste meldet der Agent immer. Sollen einzelne auch im laufenden Zustand erscheinen, in /etc/proxdash-agent.env eintragen und den Agenten neu starten.",
                if (wache) null else "DIENSTE=\"nginx,postgresql\"",
            )
        )
        // This item passes the raw map value. A missing "container" key therefore leaves erledigt
        // null, so Einrichtungskarte shows the info marker and leaves the item out of its count,
        // while the text takes the not-found branch.
        liste.add(
            Einrichtungspunkt(
                "Docker-Container",
                schalter["container"],
                if (schalter["container"] == true) "Erkannt – sie stehen unter „Container“."
                else "Kein Docker gefunden. Läuft welches, darf der Agent den Socket nicht lesen.",
            )
        )
    } else {
        // A missing "pbs" key counts as not found. This item offers no command in either state.
        val pbs = schalter["pbs"] == true
        liste.add(
            Einrichtungspunkt(
                "Backup Server",
                pbs,
                if (pbs) "Erkannt – die Sicherungen stehen unter „Sicherung“."
                else "Keiner gefunden. Läuft der Agent auf dem Host, erkennt er Backup Server, die Proxmox per Token angebunden hat, von selbst.",
            )
        )
        // Worked case: with "konsole" true but "zweitfaktor" missing, konsole is false while the
        // key exists. The item then counts as not done and shows the "Aus" text with the command.
        val konsole = schalter["konsole"] == true && schalter["zweitfaktor"] == true
        // Ältere Agenten melden "konsole" gar nicht: dann bleibt der Stand offen.
        liste.add(
            Einrichtungspunkt(
                "Webkonsole für Gäste",
                if (schalter.containsKey("konsole")) konsole else null,
                when {
                    // The first branch can only match when the key exists, so the order of these
                    // branches does not hide the missing-key case.
                    konsole -> "Eingeschaltet. Unter „Gäste“ einen Gast antippen; fürs Handy einmal koppeln: proxdash-agent geraete neu"
                    !schalter.containsKey("konsole") -> "Dieser Agent meldet nicht, ob sie eingeschaltet ist. Einschalten:"
                    else -> "Aus, bis du sie am Host einschaltest. Der Befehl zeigt einen QR-Code für deine Authenticator-App."
                },
                if (konsole) null else "proxdash-agent konsole",
            )
        )
        // The map key is "sensors". When it is false or missing, the item only explains an
        // optional setup and offers no command.
        val sensoren = schalter["sensors"] == true
        liste.add(
            Einrichtungspunkt(
                "Temperaturen",
                sensoren,
                if (sensoren) "Werden gemeldet."
                else "Wahlweise: Wer Prometheus betreibt, trägt PROM_URL in /etc/proxdash-agent.env ein.",
            )
        )
    }

    // Added in both branches and always last. pushAktiv is passed through as it is, so an unknown
    // push state stays null and is not counted.
    liste.add(
        Einrichtungspunkt(
            "Meldungen auf dieses Handy",
            pushAktiv,
            when (pushAktiv) {
                true -> "Ausfälle kommen sofort als Benachrichtigung."
                false -> "Sofort geht es über Google-Push oder eine UnifiedPush-App wie ntfy. Ohne beides fragt ProxDash alle 15 Minuten selbst nach. Einstellen unter „Mehr“."
                null -> "Einstellen unter „Mehr“."
            },
        )
    )
    return liste
}

/** Einrichtungspunkte mit kopierbaren Befehlen, ein- und ausblendbar. */
@Composable
fun Einrichtungskarte(
    punkte: List<Einrichtungspunkt>,
    offen: Boolean,
    onOffen: (Boolean) -> Unit,
    aus: Boolean = false,
    onAus: () -> Unit = {},
) {
    // Only items with a known state are counted. For example, five items where one is null and two
    // are true give "2 von 4 erledigt".
    val zaehlbar = punkte.filter { it.erledigt != null }
    val erledigt = zaehlbar.count { it.erledigt == true }

    // Three display states: closed and not hidden shows just the two links and returns here, open
    // shows the full card with header and footer, and aus shows the card with its items but
    // without header or footer, whatever offen is.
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

    // kopiert holds the one command copied last, so at most one row shows the copied hint at a
    // time.
    val manager = LocalClipboardManager.current
    var kopiert by remember { mutableStateOf<String?>(null) }
    // Reset the "kopiert" hint shortly after copying
    LaunchedEffect(kopiert) {
        // The effect is keyed on kopiert. Copying a different command within 1.6 seconds cancels
        // the running wait and starts a new one for the new command. Copying the same command
        // again does not change the state, so it does not restart the wait.
        if (kopiert != null) {
            delay(1600)
            kopiert = null
        }
    }

    Karte(pad = PaddingValues(horizontal = 16.dp, vertical = 14.dp)) {
        // The header with the count and the collapse link exists only when the card is not in the
        // aus state.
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

        // A divider is drawn before every item but the first, so dividers fall only between items.
        punkte.forEachIndexed { i, punkt ->
            if (i > 0) HorizontalDivider(color = linie)
            Row(Modifier.fillMaxWidth().padding(vertical = 11.dp), verticalAlignment = Alignment.Top) {
                // The marker is a green filled circle with a check for true. For false and null it
                // is an outlined circle, and for null it also holds an "i". For false the circle
                // stays empty.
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
                    // Copying befehl into a local val lets the compiler treat it as non-null
                    // inside the block and the lambda.
                    val befehl = punkt.befehl
                    if (befehl != null) {
                        // The click lambda is remembered per clipboard manager and command, so it
                        // stays the same object across recompositions. It writes the command to
                        // the clipboard first, then sets kopiert, which starts the reset effect
                        // above.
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
                            Text(
                                befehl, color = body, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace,
                                modifier = Modifier.weight(1f, fill = false),
                            )
                            Spacer(Modifier.width(10.dp))
                            // Each row compares its own command with kopiert, so only rows with
                            // that exact command text switch to the green "kopiert".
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

        // Footer for the full card only: a general note and the link that hides the card for good.
        if (!aus) {
            Text(
                "Alle Befehle am Server: proxdash-agent ohne weitere Angabe.",
                color = leise, fontSize = 12.sp, lineHeight = 16.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            // This link calls the same onAus as the "dauerhaft ausblenden" link in the closed
            // view.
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

@Composable
private fun Meldungszeile(
    alert: CloudAlert,
    einzeln: Boolean,
    onClick: (AlertTarget, String) -> Unit,
    compact: Boolean = false,
) {
    // alertTarget maps the message to a destination. A null result turns off the row's click and
    // hides the trailing arrow.
    val target = alertTarget(alert.msg, einzeln)
    // Any sev other than "crit" or "warn", missing values included, gets the muted colour.
    val color = when (alert.sev) {
        "crit" -> red
        "warn" -> amber
        else -> leise
    }
    // Compact rows are indented 17dp, the 7dp dot plus the 10dp spacer, so the child rows of an
    // open group start under the group's text.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = if (compact) 17.dp else 0.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = target != null) {
                // The click is already disabled when target is null. The elvis return only lets
                // target be passed on as non-null.
                onClick(target ?: return@clickable, alert.msg)
            }
            .padding(vertical = if (compact) 4.dp else 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Punkt beim Mehrzeiligen oben, nicht mittig.
        Box(Modifier.padding(top = 6.dp), contentAlignment = Alignment.TopStart) {
            Punkt(color, 7)
        }
        Spacer(Modifier.width(10.dp))
        Text(
            alert.msg,
            modifier = Modifier.weight(1f),
            color = if (compact) leise else body,
            fontSize = if (compact) 13.sp else 13.5.sp,
            lineHeight = 18.sp,
        )
        if (target != null) {
            Icon(
                Icons.Filled.KeyboardArrowRight,
                contentDescription = "öffnen",
                modifier = Modifier.padding(start = 6.dp).size(18.dp),
                tint = leise,
            )
        }
    }
}

/** Die Lagekarte: Hier steht auf einen Blick, ob gerade etwas nicht stimmt. */
@Composable
private fun Lagekarte(
    daten: UebersichtDaten,
    overview: Overview,
    onAlert: (AlertTarget, String) -> Unit,
) {
    // alle shows all groups once tapped. No code in this composable sets it back to false.
    var alle by remember { mutableStateOf(false) }
    // Welche Gruppen aufgeklappt sind, merkt sich die Lagekarte selbst.
    var offen by remember { mutableStateOf(setOf<String>()) }
    // crit and warn alerts are split out here both to choose the headline and to order the list
    // below.
    val schwer = daten.alerts.filter { it.sev == "crit" }
    val heikel = daten.alerts.filter { it.sev == "warn" }
    // Priority: a silent agent outranks everything, then critical alerts, then warnings. For
    // example, one crit and four warn alerts give red "Eine Störung", and the warnings affect
    // neither the colour nor the title.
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
    // The status icon sits on a disc tinted with the same colour at 15% alpha.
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
                    fontFamily = Kopf, letterSpacing = (-0.4).sp)
                // A silent agent replaces the normal subline with the age of the last report.
                // Otherwise the subline joins, with " · ", the node name when not blank, a node
                // count only when more than one node exists ("?" when nodes_online is null), and
                // the uptime.
                val zeile = if (daten.stummSeit != null) {
                    "Letzte Meldung vor ${fmtDuration(daten.stummSeit, true)} – die Werte unten sind alt"
                } else {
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
        // The divider and the list appear only when there is at least one alert.
        if (alleMeldungen.isNotEmpty()) {
            HorizontalDivider(
                color = linie,
                modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
            )
            // Eine Meldung ohne Gruppennamen steht für sich; eine Gruppe
            // bekommt eine aufklappbare Sammelzeile. Ohne "alle" nur die ersten fünf.
            val gruppen = groupAlerts(alleMeldungen)
            // take(5) limits groups, not alerts: a group of ten alerts counts as one of the five.
            for (gruppe in if (alle) gruppen else gruppen.take(5)) {
                val titel = gruppe.title
                // An untitled group draws only its first alert, as a full-size row.
                if (titel == null) {
                    Meldungszeile(gruppe.alerts[0], daten.einzeln, onAlert)
                    continue
                }
                // Open groups are tracked by title, so a group stays open across data updates as
                // long as its title stays the same.
                val aufgeklappt = titel in offen
                // Der Punkt zeigt die schwerste Meldung der Gruppe.
                val schwerste = worstSev(gruppe.alerts)
                // Tapping the summary row adds its title to offen or removes it, which toggles the
                // child rows below.
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .clickable { offen = if (aufgeklappt) offen - titel else offen + titel }
                        .padding(vertical = 6.dp),
                ) {
                    Box(Modifier.padding(top = 6.dp)) {
                        // The dot uses the same colour mapping as Meldungszeile, applied to the
                        // severity worstSev returns.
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
                // Child rows use the compact style: indented, smaller and muted.
                if (aufgeklappt) {
                    for (meldung in gruppe.alerts) {
                        Meldungszeile(meldung, daten.einzeln, onAlert, true)
                    }
                }
            }
            // The link counts hidden groups, so eight groups read "3 weitere anzeigen". It
            // disappears once alle is set.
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

/** Scrollable overview content: status, key figures, services, storage, sensors and backup. */
@Composable
internal fun UebersichtInhalt(d: UebersichtDaten) {
    // A coroutine scope tied to this composition, used for the scroll requests started from alert
    // taps.
    val scope = rememberCoroutineScope()
    // The anchors are attached further down: speicherAnker to the storage card, befundAnker to the
    // Kurzbefund card and diensteAnker to the services card.
    val speicherAnker = remember { BringIntoViewRequester() }
    val befundAnker = remember { BringIntoViewRequester() }
    val diensteAnker = remember { BringIntoViewRequester() }
    // Leads a tapped alert to its target: a tab, a service's detail or the card it belongs to.
    val onAlert = remember(d, scope, speicherAnker, befundAnker, diensteAnker) {
        { ziel: AlertTarget, msg: String -> uebersichtAlertAction(d, scope, speicherAnker, befundAnker, diensteAnker, ziel, msg) }
    }
    // Scrolling is applied before the padding, so the padding scrolls with the content and the
    // 16dp bottom gap follows the last card.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(
            horizontal = 16.dp
        ).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Local shorthand so each tile fetches its sparkline series by label.
        fun trend(name: String) = uebersichtTrend(d, name)

        val ov = d.ov
        // Without overview data there is either a spinner while loading or a card showing the
        // error, or a default message when there is no error.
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
            // With data present, an error is shown as a warning line above data that may no longer
            // be current.
            d.fehler?.let {
                Text(it, color = amber, fontSize = 12.5.sp)
            }
            Box(Modifier.tourziel("lage")) {
                Lagekarte(d, ov, onAlert)
            }
            // The memory share is computed once and used both for the percentage text and for the
            // donut.
            val speicherAnteil = frac(ov.mem_used, ov.mem_total)
            // IntrinsicSize.Min on the row together with fillMaxHeight on each tile gives both
            // tiles the taller one's height, for example when only one of them has a sparkline.
            Row(
                Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // CPU share for the donut is percent divided by 100, so 37.0 gives 0.37. The hint
                // joins the thread count and the first loadavg value with " · ". If both are
                // missing it is empty and Kennzahl hides it.
                Kennzahl(
                    "CPU", prozent(ov.cpu), Modifier.weight(1f).fillMaxHeight(), "%",
                    listOfNotNull(
                        ov.cpus?.let { "$it Threads" },
                        ov.loadavg.firstOrNull()?.let { "Last $it" }).joinToString(" · "),
                    anteil = (ov.cpu / 100).toFloat(), daten = trend("CPU")
                )
                // Worked case: a memory share of 0.62 shows "62" with the unit "%", and the hint
                // gives the used and total bytes.
                Kennzahl(
                    "Arbeitsspeicher",
                    prozent(speicherAnteil * 100.0),
                    Modifier.weight(1f).fillMaxHeight(), "%",
                    "${fmtBytes(ov.mem_used)} von ${fmtBytes(ov.mem_total)}",
                    anteil = speicherAnteil, daten = trend("RAM")
                )
            }
            Row(
                Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // On a single server with no guests at all, an uptime tile with the OS string as
                // its hint takes the place of the guest tile.
                if (d.einzeln && ov.guests_total == 0) {
                    Kennzahl(
                        "Laufzeit",
                        fmtDuration(ov.uptime),
                        Modifier.weight(1f).fillMaxHeight(), "",
                        ov.os ?: "",
                        anteil = null
                    )
                } else {
                    // The label depends on the mode. The share is only computed when guests_total
                    // is above zero, so 3 running of 5 gives 0.6 and 0 of 0 shows no donut.
                    Kennzahl(
                        if (d.einzeln) "Container" else "Gäste",
                        "${ov.guests_running}",
                        Modifier.weight(1f).fillMaxHeight(), "von ${ov.guests_total}",
                        "laufen",
                        anteil = if (ov.guests_total > 0) ov.guests_running.toFloat() / ov.guests_total else null,
                    )
                }
                // Root file system share, used for both the percentage and the donut in the same
                // way as memory.
                val boden = frac(ov.root_used, ov.root_total)
                Kennzahl(
                    "Systemplatte", prozent(boden * 100.0),
                    Modifier.weight(1f).fillMaxHeight(),
                    "%", "${fmtBytes(ov.root_used)} von ${fmtBytes(ov.root_total)}", anteil = boden
                )
            }
            // The setup card is left out entirely when the checklist is empty.
            if (d.einrichtung.isNotEmpty()) Einrichtungskarte(
                d.einrichtung,
                d.einrichtungOffen,
                d.onEinrichtung,
                d.einrichtungAus,
                d.onEinrichtungAus
            )
            (d.verlauf?.takeIf { verlauf -> verlauf.series.any { it.points.size > 1 } })?.let { verlauf ->
                Karte {
                    // The chart card is built only when some series has more than one point.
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
                        // Legend colours are chartColors picked by series index and wrapping
                        // around with the modulo. Only the first entry gets 12dp of spacing after
                        // it.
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
                    // LineChart gets the whole history object and a fixed height of 140dp.
                    LineChart(verlauf, Modifier.fillMaxWidth().height(140.dp))
                    Text(
                        "Letzte 6 Stunden", color = leise, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
            }
            // The short report appears only on a single server that has service or package data.
            // befundAnker makes this card the scroll target for package alerts.
            if (d.einzeln && (d.dienste != null || d.pakete != null)) {
                Karte(Modifier.bringIntoViewRequester(befundAnker)) {
                    Kartentitel("Kurzbefund")
                    d.dienste?.let {
                        // With no failed services the row shows the running count in the body
                        // colour. Any failure switches it to red with the failure count.
                        val defekt = it.auffaellig.size
                        val text = when {
                            defekt == 0 -> "${it.laufend} laufen"
                            defekt == 1 -> "1 ausgefallen"
                            else -> "$defekt ausgefallen"
                        }
                        // When there is no package data this row is the card's last one, so it
                        // drops its divider.
                        Angabe(
                            "Dienste",
                            text,
                            if (defekt == 0) body else red,
                            ohneLinie = d.pakete == null
                        )
                    }
                    // Worked values: offen null shows "–", 0 shows "auf dem Stand", 12 with 3
                    // security updates shows "12 offen, 3 sicherheitsrelevant" in amber. A null
                    // security count is treated as 0.
                    d.pakete?.let {
                        val offen = it.offen ?: 0
                        val sicherheit = it.sicherheit ?: 0
                        Angabe(
                            "Aktualisierungen",
                            when {
                                it.offen == null -> "–"
                                offen == 0 -> "auf dem Stand"
                                sicherheit > 0 -> "$offen offen, $sicherheit sicherheitsrelevant"
                                else -> "$offen offen"
                            },
                            if (sicherheit > 0) amber else body
                        )
                        // A pending reboot is highlighted in amber. Otherwise the row uses the
                        // body colour.
                        Angabe(
                            "Neustart",
                            if (it.neustart_noetig) "steht aus" else "nicht nötig",
                            if (it.neustart_noetig) amber else body
                        )
                        Angabe(
                            "Automatische Updates",
                            if (it.automatik) "eingerichtet" else "nicht eingerichtet",
                            ohneLinie = true
                        )
                        // The maintenance buttons appear only when a handler is given. The update
                        // button calls it with false and the reboot button with true.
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
            // Failed services come first, then watched services whose name is not already among
            // them, capped at eight rows. For example, 2 failed and 7 watched with one overlap
            // give 2 + 6 = 8 rows. An empty result builds no card.
            d.dienste?.let { dienste ->
                (dienste.auffaellig + dienste.wache.filter { gewacht ->
                    dienste.auffaellig.none { it.name == gewacht.name }
                }).take(8).takeIf { it.isNotEmpty() }
            }?.let { zeilen ->
                Karte(
                    Modifier.bringIntoViewRequester(diensteAnker),
                    PaddingValues(horizontal = 16.dp,
                        vertical = 14.dp)) {
                    // The header counts all running services from the data, not the rows shown.
                    Kartentitel("Dienste", "${d.dienste?.laufend ?: 0} laufen")
                    zeilen.forEachIndexed { i, dienst ->
                        val laeuft = dienst.aktiv == "active"
                        // Tapping a row hands the service to onService. The alert path in
                        // uebersichtAlertAction uses the same handler.
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable {
                                d.onService(dienst)
                            }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The service name and description are both offered for brand
                            // recognition, and the badge colour follows the state: green active,
                            // red failed, amber otherwise.
                            Markenzeichen(
                                arrayOf(dienst.name, dienst.text), ZeichenDienst, 34,
                                if (laeuft) green else if (dienst.aktiv == "failed") red else amber
                            )
                            Spacer(Modifier.width(13.dp))
                            Column(Modifier.weight(1f)) {
                                // The ".service" suffix is removed for display only. Matching
                                // elsewhere still uses the full name.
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
                            // Any state other than active or failed, such as "activating", is
                            // shown as its raw text in amber.
                            Text(
                                if (laeuft) "läuft" else if (dienst.aktiv == "failed") "ausgefallen" else dienst.aktiv,
                                color = if (laeuft) leise else if (dienst.aktiv == "failed") red else amber,
                                fontSize = 12.5.sp
                            )
                        }
                        // Dividers go between rows only.
                        if (i < zeilen.size - 1) HorizontalDivider(color = linie)
                    }
                }
            }
            // Network cards appear only in single-server mode, and the backup card only outside
            // it.
            if (d.einzeln) d.netz?.let { Netzkarten(it) }
            if (!d.einzeln) d.backup?.let { b ->
                Karte {
                    Kartentitel("Sicherung", b.storage)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A running backup shows orange even when the last one failed. Red appears
                        // only when letzter_ok is false and nothing is running. A null letzter_ok
                        // counts as green.
                        Punkt(
                            farbe = when {
                                b.laeuft -> orange
                                b.letzter_ok == false -> red
                                else -> green
                            }, groesse = 8
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(b.state ?: "keine Angabe", color = body, fontSize = 14.sp)
                    }
                    // The progress is a percentage turned into a share, so 42.0 gives 0.42, always
                    // drawn in orange.
                    if (b.laeuft) Fortschritt(
                        (b.fortschritt / 100).toFloat(),
                        Modifier.padding(top = 10.dp), orange
                    )
                }
            }
            // Only active storage with a total above zero is listed. A null total is treated as 0
            // and the entry is dropped.
            val alle = ov.storage.filter { it.active && (it.total ?: 0L) > 0L }
            // speicherAnker makes this card the scroll target for storage alerts.
            if (alle.isNotEmpty()) Karte(Modifier.bringIntoViewRequester(speicherAnker)) {
                // The sub text is the number of listed entries.
                Kartentitel(if (d.einzeln) "Dateisysteme" else "Speicher", "${alle.size}")
                alle.forEach { Speicherzeile(it.name, it.used, it.total) }
            }
            (d.sensoren?.let { s ->
                listOfNotNull(
                    s.cpu_temp?.let { Triple("CPU", it, 80.0 to 90.0) },
                    s.gpu_temp?.let { Triple("GPU", it, 75.0 to 90.0) }
                ) + s.nvme.map {
                    Triple(it.name.uppercase(), it.temp, 60.0 to 70.0)
                }
            } ?: emptyList()).takeIf { it.isNotEmpty() || d.strom?.watt != null }?.let { sensoren ->
                Karte {
                    // Each entry is (name, temperature, warning to critical threshold): CPU 80/90,
                    // GPU 75/90, each NVMe drive 60/70 with its name in upper case. The card is
                    // built when there is at least one entry or a power reading.
                    Kartentitel("Temperaturen")
                    // Sensors are laid out three per row.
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
                                            // shows amber and at 92 red, while an NVMe drive at 65
                                            // is already amber.
                                            temp >= stufen.second -> red
                                            temp >= stufen.first -> amber
                                            else -> ink
                                        }, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                                        fontFamily = Kopf
                                    )
                                    Text(name, color = leise, fontSize = 12.sp)
                                }
                            }
                            // Short rows are filled with weighted spacers so every column keeps a
                            // third of the width. For example, four sensors give a full row and
                            // then one with two spacers.
                            repeat(3 - reihe.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                    // The power reading closes the card under a divider, formatted as whole watts.
                    d.strom?.watt?.let { watt ->
                        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = linie)
                        Angabe(
                            "Rack-Strom",
                            "%.0f W".format(Locale.GERMANY, watt),
                            ohneLinie = true
                        )
                    }
                }
            }
            // In single-server mode the footer shows the OS string. Otherwise it shows the part of
            // pve_version between the first and the second slash, so "a/8.1/x" gives "8.1" and a
            // version without a slash is kept whole. A CPU model is appended after " · " when
            // present.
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

/**
 * Handles a tapped alert. Tab targets call onTab with the tab's label, card targets scroll to
 * their anchor, and service alerts open the matching service when one is found.
 */
private fun uebersichtAlertAction(
    daten: UebersichtDaten,
    scope: CoroutineScope,
    storageReq: BringIntoViewRequester,
    packagesReq: BringIntoViewRequester,
    serviceReq: BringIntoViewRequester,
    ziel: AlertTarget,
    msg: String,
) {
    // The branches cover the targets GUESTS, BACKUP, CONTAINERS, STORAGE, PACKAGES and SERVICE.
    when (ziel) {
        // Weiter-Tabs — wie der Tab-Tap, direkt dorthin.
        AlertTarget.GUESTS -> daten.onTab("Gäste")
        AlertTarget.BACKUP -> daten.onTab("Sicherung")
        AlertTarget.CONTAINERS -> daten.onTab("Container")

        // Übersicht-intern: zur betroffenen Kachel springen.
        AlertTarget.STORAGE -> scope.launch { bringIntoViewZuSpeicher(storageReq) }

        // The scroll helpers run in a coroutine from the composition's scope, so the tap handler
        // returns at once.
        AlertTarget.PACKAGES -> scope.launch { bringIntoViewZuBefund(packagesReq) }
        // Dienst-Alert öffnet das Detail des betroffenen Dienstes;
        // ohne Treffer zur Dienste-Kachel springen.
        AlertTarget.SERVICE -> {
            // alertService pulls a service name out of the message. Failed and watched services
            // are both searched, and a name without the suffix also matches, so "nginx" finds
            // "nginx.service".
            val name = alertService(msg)
            val treffer = daten.dienste
                ?.let { it.auffaellig + it.wache }
                ?.firstOrNull { it.name == name || it.name.removeSuffix(".service") == name }
            if (treffer != null) daten.onService(treffer)
            else scope.launch { bringIntoViewZuDiensten(serviceReq) }
        }
    }
}

/**
 * The sparkline needs more than two points, a stricter rule than the chart card's more than one,
 * so a series with exactly two points appears in the chart but gives no sparkline. A missing label
 * returns null.
 */
private fun uebersichtTrend(daten: UebersichtDaten, label: String): List<List<Double>>? =
    daten.verlauf?.series?.firstOrNull { it.label == label }?.points
        ?.takeIf { it.size > 2 }

// Misst den Inhalt um `by` auf beiden Seiten breiter und zentriert ihn über die volle Breite.
fun Modifier.bleed(by: Dp): Modifier = this.layout { measurable, constraints ->
    val px = by.roundToPx()
    // Worked case: with by = 16dp at density 3, px is 48. A child limited to 1000px may be up to
    // 1096px wide; it is placed at -48, so it runs from -48 to 1048 while this layout still
    // reports 1000px.
    val placeable = measurable.measure(
        constraints.copy(maxWidth = constraints.maxWidth + 2 * px),
    )
    layout(constraints.maxWidth, placeable.height) { placeable.place(-px, 0) }
}

/**
 * Chip. When selected it gets ink text, semibold weight, and an orange fill at 18% alpha with an
 * orange border at 55% alpha. When not selected it uses the surface colour and the normal line
 * colour.
 */
@Composable
fun Auswahl(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        color = if (selected) ink else leise,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        modifier = Modifier
            .clip(CircleShape)
            .background(
                if (selected) orange.copy(alpha = 0.18f) else flaeche,
            )
            .border(
                1.dp,
                if (selected) orange.copy(alpha = 0.55f) else linie,
                CircleShape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 8.dp),
    )
}

// ── Gast-Liste ────────────────────────────────────────────────────────────────

/** Filter-Chips, Suche und Sortierung der Gastliste. */
@Composable
fun GaesteInhalt(
    list: List<Guest>?,
    hinweis: String?,
    onAufgaben: (() -> Unit)? = null,
    onWahl: (Guest) -> Unit
) {
    var filter by remember { mutableIntStateOf(0) }   // 0 alle · 1 laufend · 2 gestoppt
    var suche by remember { mutableStateOf("") }
    // The sort index is kept as a State object so it can be passed to AnsichtGaesteInhaltText, and
    // sortierung reads and writes through it.
    val sortierungWahl = remember { mutableIntStateOf(0) }  // 0 Nummer · 1 Name · 2 CPU · 3 RAM
    var sortierung by sortierungWahl
    var sortMenue by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(bottom = 16.dp)
    ) {
        // The hint line appears above everything else, whether or not the list has loaded.
        if (hinweis != null) Text(hinweis, color = amber, fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 8.dp))
        if (list == null) {
            // Ladeanzeige nur, wenn kein Hinweis angezeigt wird.
            if (hinweis == null) Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = orange, strokeWidth = 3.dp)
            }
        } else {
            // Counts come from the full list, so the chip numbers stay the same while filtering or
            // searching.
            val laufend = list.count { it.status == "running" }

            // Filter-Chips, randbuendig und waagerecht scrollend.
            Row(
                Modifier.padding(bottom = 12.dp).bleed(16.dp)
                    .horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each chip sets its own filter index and shows as selected while that index is
                // active.
                Auswahl("Alle ${list.size}", filter == 0) { filter = 0 }
                Auswahl("Laufend $laufend", filter == 1) { filter = 1 }
                Auswahl("Gestoppt ${list.size - laufend}", filter == 2) { filter = 2 }
                // Aufgaben als eigener Chip.
                if (onAufgaben != null) Auswahl("Aufgaben ›", false, onAufgaben)
            }

            // Suche + Sortierung, nur bei mehr als 6 Gaesten.
            val sortierungen = listOf("Nummer", "Name", "CPU", "Arbeitsspeicher")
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
                            // The button shows the current sort's name, taken from sortierungen by
                            // index 0 to 3.
                            Text(sortierungen[sortierung], color = body, fontSize = 13.5.sp)
                            Icon(Icons.Default.KeyboardArrowDown, "Sortierung",
                                Modifier.padding(start = 4.dp).size(18.dp), tint = leise)
                        }
                        DropdownMenu(
                            expanded = sortMenue, onDismissRequest = { sortMenue = false },
                            containerColor = flaecheHoch
                        ) {
                            // Choosing an entry sets the sort index and closes the menu in the
                            // same click.
                            sortierungen.forEachIndexed { i, name ->
                                DropdownMenuItem(
                                    text = { AnsichtGaesteInhaltText(i, name, sortierungWahl)() },
                                    onClick = { sortierung = i; sortMenue = false }
                                )
                            }
                        }
                    }
                }
            }

            // Every sort puts running guests first, because false sorts before true. CPU and
            // memory sort in descending order through negation. A missing name sorts as empty text
            // and a missing memory value as 0.
            val sorted = when (sortierung) {
                1    -> list.sortedWith(compareBy({ it.status != "running" }, { (it.name ?: "").lowercase() }))
                2    -> list.sortedWith(compareBy({ it.status != "running" }, { -it.cpu }))
                3    -> list.sortedWith(compareBy({ it.status != "running" }, { -(it.mem ?: 0L) }))
                // Standard: laufende zuerst, dann nach Nummer.
                else -> list.sortedWith(compareBy({ it.status != "running" }, { it.vmid }))
            }
            // The filter runs after sorting, and filter keeps the order, so the chosen order holds
            // within the selection.
            val gefiltert = when (filter) {
                1    -> sorted.filter { it.status == "running" }
                2    -> sorted.filter { it.status != "running" }
                else -> sorted
            }
            // The search term is trimmed and lower-cased and matched against the name, the VM id
            // digits and the tags, so "10" finds ids 100 and 110 as well as names containing "10".
            val wort = suche.trim().lowercase()
            val gezeigt = gefiltert.filter { g ->
                wort.isEmpty()
                    || (g.name ?: "").lowercase().contains(wort)
                    || g.vmid.toString().contains(wort)
                    || (g.tags ?: "").lowercase().contains(wort)
            }

            // The empty messages are checked in order: no guests at all, then a search without
            // hits, then a filter selection that is empty.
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
                                texte = arrayOf(guest.name, guest.tags),
                                ersatz = if (guest.type == "qemu") ZeichenBildschirm else ZeichenKiste,
                                groesse = 38,
                                farbe = if (laeuft) green else off
                            )
                            Spacer(Modifier.width(13.dp))
                            Column(Modifier.weight(1f)) {
                                Text(guest.name ?: "ohne Namen", color = if (laeuft) ink else leise, fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Any type other than "qemu" is labelled CT.
                                val typ = if (guest.type == "qemu") "VM" else "CT"
                                // Ein Lock geht vor dem Status; laufende Gaeste zeigen ihre Laufzeit.
                                val zeile = if (guest.lock != null) "gesperrt (${guest.lock})"
                                    else if (laeuft) "seit ${fmtDuration(guest.uptime, true)}"
                                    else if (guest.status == "stopped") "gestoppt" else guest.status
                                // The detail line combines type, id and the status text chosen
                                // above.
                                Text("$typ ${guest.vmid} · $zeile",
                                    color = leise, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // CPU percent and memory are shown only for running guests.
                            if (laeuft) Column(horizontalAlignment = Alignment.End) {
                                Text("${prozent(guest.cpu)} %", color = body, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                Text(fmtBytes(guest.mem), color = leise, fontSize = 12.sp)
                            }
                        }
                        // Dividers go between rows only.
                        if (index < gezeigt.size - 1) HorizontalDivider(color = linie)
                    }
                }
            }
        }
    }
}

// Container list: shows a spinner while loading, a search field for longer lists,
// and sorts running containers first.
@Composable
@Suppress("DuplicatedCode")
fun ContainerInhalt(
    containerList: List<Behaelter>?,
    fehlerText: String?,
    onWahl: (Behaelter) -> Unit = {},
) {
    // The search text is kept across recompositions but is only editable while the list has more
    // than six entries.
    var sucheText by remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (fehlerText != null) Text(fehlerText, color = amber, fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 8.dp))
        // While the list is null, a spinner is shown unless there is an error text, and
        // return@Column stops drawing anything else.
        if (containerList == null) {
            if (fehlerText == null) Box(modifier = Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = orange, strokeWidth = 3.dp)
            }
            return@Column
        }
        if (containerList.isNotEmpty()) {
            val aktiv = containerList.count { it.status == "running" }
            // The summary counts running containers against the whole list, before any search.
            Text("$aktiv von ${containerList.size} laufen", color = leise, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp, bottom = 10.dp))
            // The search field appears only for more than six containers.
            if (containerList.size > 6) {
                SearchField(sucheText, "Suchen", Modifier.fillMaxWidth().padding(bottom = 12.dp)) { sucheText = it }
            }
            val s = sucheText.trim().lowercase()
            // Search matches name or image. The comparator only separates running from other
            // containers, and sortedWith is stable, so the incoming order stays within each group.
            val gefiltert = containerList.filter { b -> s.isEmpty() || b.name.lowercase().contains(s) || b.image.lowercase().contains(s) }.sortedWith { a, b -> compareValues(a.status != "running", b.status != "running") }
            // An empty result is reported with the trimmed search text. Otherwise
            // ContainerInhaltBlock draws the rows inside a tightly padded card.
            if (gefiltert.isEmpty()) Karte { Text("Kein Container passt zu „${sucheText.trim()}“.", color = leise, fontSize = 13.5.sp) } else Karte(pad = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) { ContainerInhaltBlock(gefiltert, onWahl) }
        } else Karte { Text("Auf diesem Knoten sind gerade keine Container angelegt.", color = leise, fontSize = 14.sp) }
    }
}
