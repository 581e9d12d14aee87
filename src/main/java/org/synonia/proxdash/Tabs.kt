package org.synonia.proxdash

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// ─── Gemeinsames ──────────────────────────────────────────────────────────

/** Die gewählte Konto-Site; beim eigenen Backend oder ohne Wahl null. */
internal fun aktiveSite(app: App): KontoSite? = app.sites.value.find { it.tenant == app.source.value }

/** Ein optionaler Datensatz: ein Fehler gibt null, ein Abbruch geht durch. */
internal suspend fun <T> oderNull(load: suspend () -> T): T? =
    try { load() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }

/** Nachziehen per Wischen: [onRefresh] läuft, solange der Kreisel steht. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Refreshable(onRefresh: suspend () -> Unit, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = busy.value,
        // A second pull while one runs is ignored.
        onRefresh = { if (!busy.value) scope.launch { refreshJob(onRefresh, busy) } },
        modifier = Modifier.fillMaxSize(),
    ) { content() }
}

// ─── Übersicht ────────────────────────────────────────────────────────────

/** Alles, was die Übersicht in einem Durchgang lädt; nur overview ist Pflicht. */
private class Uebersicht(
    val ov: Overview, val alerts: List<CloudAlert>, val sensoren: Sensors?, val verlauf: ChartData?,
    val backup: BackupStatus?, val dienste: Dienste?, val pakete: Pakete?, val netz: Netz?, val strom: Power?,
)

@Composable
fun OverviewTab(toTab: (String) -> Unit) {
    val ctx = LocalContext.current
    val app = getApp(ctx)
    val api = app.api
    val source by app.source
    val site = aktiveSite(app)
    val einzeln = site?.art == "vps"
    val l = poll(10_000, source) {
        val ov = api.overview()
        Uebersicht(
            ov, oderNull { api.alerts() } ?: emptyList(), oderNull { api.sensors() }, oderNull { api.chart("cpu", "6h") },
            // The backup card shows only on a Proxmox host.
            if (einzeln) null else oderNull { api.backup() },
            oderNull { api.dienste() }, oderNull { api.pakete() }, oderNull { api.netz() }, oderNull { api.power() },
        )
    }
    val scope = rememberCoroutineScope()
    val schalter = site?.meta?.schalter() ?: emptyMap()
    // Log, restart and maintenance only on an own (not shared) site, never in the demo.
    val own = site != null && site.gast_von == null && !app.demo.value

    // Einrichtung: offen/zu merkt sich das Handy, "dauerhaft aus" das Konto (Marke "einrichtung").
    val prefs = remember { ctx.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    var offen by remember { mutableStateOf(prefs.getBoolean("einrichtung_offen", true)) }
    val aus = app.me.value?.gesehen?.contains("einrichtung") == true
    val stand = Push.stand(ctx)
    val pushAktiv = when {
        !Push.enabled(ctx) || stand == null -> null
        else -> stand.startsWith("UnifiedPush") || stand == "Google-Push"
    }
    val punkte = if (site == null) emptyList()
        else einrichtungspunkte(einzeln, schalter, site.agent_version ?: api.cloud?.agentVersion, pushAktiv, site.meta?.update)
            // Hidden for good, only the urgent points stay.
            .let { p -> if (aus) p.filter { it.dringend } else p }

    val dienst = remember { mutableStateOf<Dienst?>(null) }
    val log = remember { mutableStateOf<Pair<String, JobResult?>?>(null) }
    val restart = remember { mutableStateOf<Dienst?>(null) }
    val pairing = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var wartung by remember { mutableStateOf<Boolean?>(null) }

    val d = l.data
    UebersichtInhalt(
        UebersichtDaten(
            ov = d?.ov, laedt = l.loading, fehler = l.error, einzeln = einzeln,
            stummSeit = api.cloud?.takeIf { it.stale }?.agentLastSeen?.let { System.currentTimeMillis() / 1000 - it },
            alerts = d?.alerts ?: emptyList(), sensoren = d?.sensoren, verlauf = d?.verlauf, backup = d?.backup,
            dienste = d?.dienste, pakete = d?.pakete, netz = d?.netz, strom = d?.strom,
            einrichtung = punkte, einrichtungOffen = offen,
            onEinrichtung = { offen = it; prefs.edit().putBoolean("einrichtung_offen", it).apply() },
            einrichtungAus = aus, onEinrichtungAus = { app.setMark("einrichtung", true) },
            onTab = toTab, onService = { note.value = null; dienst.value = it },
            onWartung = if (own) { reboot -> wartung = reboot } else null,
        )
    )

    // Only one sheet at a time: the log and the pairing cover the service sheet.
    val x = dienst.value
    if (x != null && log.value == null && !pairing.value) DetailSheet({ dienst.value = null }) {
        OverviewDetailSheet(x, schalter, site, own, log, scope, app, app.source, restart, pairing, ctx, busy, note)
    }
    log.value?.let { (name, r) -> LogSheet(name, r) { log.value = null } }
    restart.value?.let { r ->
        AlertDialog(
            onDismissRequest = { restart.value = null },
            confirmButton = { RestartButton(restart, note, scope, ctx, app, app.source, r, busy).Content() },
            dismissButton = { TextButton({ restart.value = null }) { Text("Abbrechen") } },
            title = { Text("${r.name.removeSuffix(".service")} neu starten?") },
            text = { Text("Du bestätigst mit Fingerabdruck oder Geräte-PIN.") },
            containerColor = flaeche,
        )
    }
    if (site != null && pairing.value) PairSheet(site.tenant, site.label, { pairing.value = false }, { pairing.value = false })
    val reboot = wartung
    if (site != null && reboot != null && !pairing.value) {
        // Without remote access the agent refuses; then the sheet only tells how to switch it on.
        val fern = schalter["fernzugriff"] == true && schalter["zweitfaktor"] == true
        MaintenanceSheet(
            site.tenant, site.label, reboot,
            if (fern) null else "Aus, bis du es am Server einschaltest. Der Befehl zeigt einen QR-Code für deine Authenticator-App.",
            if (fern) null else "proxdash-agent fernzugriff",
            d?.pakete?.offen,
            onPair = { pairing.value = true },
            onClose = { wartung = null },
        )
    }
}

/** Dienst-Detail: Zustand, Protokoll und Neustart (mit Fernzugriff), Notiz des letzten Neustarts. */
@Composable
fun ServiceDetail(
    dienst: Dienst,
    fern: Boolean,
    onWeb: (() -> Unit)?,
    onLog: (() -> Unit)?,
    onRestart: (() -> Unit)?,
    note: String?,
    noteOk: Boolean,
) {
    val laeuft = dienst.aktiv == "active"
    Text(dienst.name.removeSuffix(".service"), color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        fontFamily = Kopf, letterSpacing = (-0.4).sp)
    if (!dienst.text.isNullOrBlank()) Text(dienst.text, color = leise, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
    Spacer(Modifier.height(8.dp))
    Angabe(
        "Zustand",
        (if (laeuft) "läuft" else if (dienst.aktiv == "failed") "ausgefallen" else dienst.aktiv) +
            (if (dienst.unter.isNotBlank()) " (${dienst.unter})" else ""),
        if (laeuft) green else if (dienst.aktiv == "failed") red else amber,
    )
    if (!fern) {
        Text(
            "Protokoll und Neustart sind aus, bis du am Server den Fernzugriff einschaltest.",
            color = body, fontSize = 13.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 12.dp),
        )
        Befehl("proxdash-agent fernzugriff")
    } else if (onLog != null || onRestart != null) {
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (onLog != null) OutlinedButton(onLog, Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                Text("Protokoll", color = ink)
            }
            if (onRestart != null) Button(onRestart, Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                Text("Neu starten")
            }
        }
    }
    if (note != null) Text(note, color = if (noteOk) leise else red, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
    if (onWeb != null) TextButton(onWeb, Modifier.padding(top = 6.dp)) { Text("Standort im Web öffnen", color = leise) }
}

/** Ein Befehl zum Abschreiben, in Festbreitenschrift. */
@Composable
private fun Befehl(text: String) {
    Text(
        text, color = body, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(bg)
            .border(1.dp, linie, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 8.dp),
    )
}

// ─── Gäste ────────────────────────────────────────────────────────────────

/** Deutscher Name einer Gast-Aktion. */
private fun aktionsname(act: String) = when (act) {
    "start" -> "Starten"
    "shutdown" -> "Herunterfahren"
    "reboot" -> "Neu starten"
    "stop" -> "Sofort stoppen"
    else -> act
}

@Composable
fun GuestsTab(snack: SnackbarHostState) {
    val ctx = LocalContext.current
    val app = getApp(ctx)
    val api = app.api
    val source by app.source
    val refresh = LocalRefresh.current
    val scope = rememberCoroutineScope()
    val gaeste = poll(10_000, source) { api.guests() }
    val gruppen = poll(60_000, source) { api.pbs().groups }
    val site = aktiveSite(app)
    val schalter = site?.meta?.schalter() ?: emptyMap()
    // The console runs through the account's agent and needs it switched on there.
    val canConsole = site != null && !app.demo.value && schalter["konsole"] == true && schalter["zweitfaktor"] == true

    val selected = remember { mutableStateOf<Int?>(null) }
    val pairFor = remember { mutableStateOf<Guest?>(null) }
    val confirm = remember { mutableStateOf<Pair<Guest, String>?>(null) }
    var aufgaben by remember { mutableStateOf(false) }
    var logTask by remember { mutableStateOf<Task?>(null) }
    val taskLog = remember { mutableStateOf<Pair<Task, List<String>>?>(null) }

    GaesteInhalt(gaeste.data, gaeste.error, onAufgaben = { aufgaben = true }) { selected.value = it.vmid }

    val guest = selected.value?.let { v -> gaeste.data?.firstOrNull { it.vmid == v } }
    if (guest != null) DetailSheet({ selected.value = null }) {
        GuestsTabDetailSheet(guest, gruppen.data ?: emptyList(), api, selected, canConsole, app, app.source, pairFor, confirm)
    }
    val ziel = pairFor.value
    if (ziel != null && site != null) PairSheet(
        site.tenant, site.label,
        onDone = { pairFor.value = null; app.terminal.value = TerminalTarget(site.tenant, ziel) },
        onClose = { pairFor.value = null },
    )
    confirm.value?.let { (g, act) ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                TextButton({
                    confirm.value = null
                    scope.launch { guestActionAndNotify(api, g, act, snack, refresh) }
                }) { GuestsTabActionLabel(act) }
            },
            dismissButton = { TextButton({ confirm.value = null }) { Text("Abbrechen", color = leise) } },
            title = { Text("${g.name ?: "Gast ${g.vmid}"}: ${aktionsname(act)}?") },
            containerColor = flaeche,
        )
    }
    if (aufgaben && logTask == null) {
        val tasks = poll(10_000, source) { api.tasks() }
        DetailSheet({ aufgaben = false }) {
            Text("Aufgaben", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Kopf)
            tasks.error?.let { Text(it, color = amber, fontSize = 12.5.sp, modifier = Modifier.padding(top = 6.dp)) }
            val liste = tasks.data
            if (liste == null) {
                if (tasks.error == null) Box(Modifier.fillMaxWidth().padding(vertical = 30.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = orange, strokeWidth = 3.dp)
                }
            } else if (liste.isEmpty()) {
                Text("Keine Aufgaben.", color = leise, fontSize = 13.5.sp, modifier = Modifier.padding(top = 10.dp))
            } else liste.forEachIndexed { i, t ->
                if (i > 0) HorizontalDivider(color = linie)
                Aufgabenzeile(t) {
                    logTask = t
                    taskLog.value = null
                    scope.launch { loadTaskLog(api, t, taskLog) }
                }
            }
        }
    }
    logTask?.let { t ->
        // The log sheet shows its spinner until the lines of this task arrived.
        val zeilen = taskLog.value?.takeIf { it.first == t }?.second
        LogSheet(listOfNotNull(t.type, t.id).joinToString(" "), zeilen?.let { JobResult(true, true, it.joinToString("\n")) }) {
            logTask = null
        }
    }
}

/** Eine Aufgabe: Art und Ziel, Beginn und Benutzer, Ergebnis. */
@Composable
private fun Aufgabenzeile(t: Task, onClick: () -> Unit) {
    // Without an end the task still runs; Proxmox reports success as "OK".
    val laeuft = t.end == null
    val farbe = when { laeuft -> orange; t.status == "OK" -> green; else -> red }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Punkt(farbe, 8)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(listOfNotNull(t.type, t.id).joinToString(" ").ifEmpty { t.upid }, color = ink, fontSize = 14.sp,
                fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(listOfNotNull(t.start?.let { fmtTime(it) }, t.user).joinToString(" · "), color = leise, fontSize = 12.sp)
        }
        Text(if (laeuft) "läuft" else t.status, color = farbe, fontSize = 12.5.sp, maxLines = 1,
            modifier = Modifier.padding(start = 10.dp).width(90.dp), overflow = TextOverflow.Ellipsis)
    }
}

/** Gast-Detail: Werte, Sicherungsgruppe, Konsole und (mit eigenem Backend) Aktionen. */
@Composable
fun GuestDetail(
    guest: Guest,
    group: PbsGroup?,
    hatPbs: Boolean,
    onAction: ((String) -> Unit)?,
    onConsole: (() -> Unit)?,
) {
    val laeuft = guest.status == "running"
    val typ = if (guest.type == "qemu") "VM" else "CT"
    Text(guest.name ?: "ohne Namen", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        fontFamily = Kopf, letterSpacing = (-0.4).sp)
    Text("$typ ${guest.vmid}" + (guest.node?.let { " · $it" } ?: ""), color = leise, fontSize = 13.sp,
        modifier = Modifier.padding(top = 2.dp, bottom = 8.dp))
    Angabe("Zustand", if (laeuft) "läuft seit ${fmtDuration(guest.uptime, true)}" else if (guest.status == "stopped") "gestoppt" else guest.status,
        if (laeuft) green else body)
    if (guest.lock != null) Angabe("Gesperrt", guest.lock, amber)
    if (laeuft) Angabe("CPU", "${prozent(guest.cpu)} %" + (guest.cpus?.let { " von ${prozent(it)} Kernen" } ?: ""))
    Angabe("Arbeitsspeicher", if (laeuft) "${fmtBytes(guest.mem)} von ${fmtBytes(guest.maxmem)}" else fmtBytes(guest.maxmem))
    if (guest.maxdisk != null) Angabe("Platte", fmtBytes(guest.maxdisk))
    if (!guest.tags.isNullOrBlank()) Angabe("Tags", guest.tags.split(';').filter { it.isNotBlank() }.joinToString(", "))

    // Die Sicherungsgruppe des Gastes, wenn es einen Backup Server gibt.
    if (hatPbs) {
        Text("Sicherung", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp))
        if (group == null) {
            Text("Dieser Gast wurde noch nie gesichert.", color = amber, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        } else {
            val alt = System.currentTimeMillis() / 1000 - group.last > 36 * 3600
            Angabe(backupIdLabel(group.id), "zuletzt ${fmtTime(group.last)}", if (alt) amber else body)
            Text("${group.count} Stände · ${fmtBytes(group.size)}", color = leise, fontSize = 12.5.sp, modifier = Modifier.padding(top = 4.dp))
            if (group.verify == "failed") Text("Prüfung fehlgeschlagen", color = red, fontSize = 12.5.sp)
        }
    }

    if (onConsole != null && laeuft) Button(
        onConsole, Modifier.fillMaxWidth().padding(top = 16.dp), shape = RoundedCornerShape(12.dp),
    ) { Text("Konsole öffnen") }
    if (onAction != null) {
        val aktionen = if (laeuft) listOf("shutdown", "reboot", "stop") else listOf("start")
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            aktionen.forEach { act ->
                OutlinedButton({ onAction(act) }, Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp)) {
                    Text(aktionsname(act), color = if (act == "stop") red else ink, fontSize = 13.sp, maxLines = 1)
                }
            }
        }
    }
}

// ─── Container ────────────────────────────────────────────────────────────

@Composable
fun ContainerTab() {
    val app = getApp(LocalContext.current)
    val source by app.source
    val l = poll(10_000, source) { app.api.container() }
    var wahl by remember { mutableStateOf<Behaelter?>(null) }
    ContainerInhalt(l.data, l.error) { wahl = it }
    wahl?.let { b ->
        DetailSheet({ wahl = null }) {
            val laeuft = b.status == "running"
            Text(b.name, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Kopf)
            Text(b.image, color = leise, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp, bottom = 8.dp))
            Angabe("Zustand", if (b.status == "exited") "beendet" else b.status, if (laeuft) green else body)
            if (b.gesund != null) Angabe("Gesundheit", if (b.gesund == "unhealthy") "krank" else b.gesund,
                if (b.gesund == "unhealthy") red else body)
            if (!b.text.isNullOrBlank()) Angabe("Meldung", b.text)
            if (b.seit != null) Angabe("Seit", fmtTime(b.seit))
        }
    }
}

// ─── Sicherung ────────────────────────────────────────────────────────────

@Composable
fun BackupTab(snack: SnackbarHostState) {
    val app = getApp(LocalContext.current)
    val api = app.api
    val source by app.source
    val refresh = LocalRefresh.current
    val scope = rememberCoroutineScope()
    val b = poll(10_000, source) { api.backup() }
    val pbs = poll(60_000, source) { api.pbs() }
    val gaeste = poll(60_000, source) { api.guests() }
    SicherungenInhalt(b.data, pbs.data, b.error ?: pbs.error, source == "local", gaeste.data) {
        scope.launch { backupRunAndNotify(api, snack, refresh) }
    }
}

// ─── Mehr ─────────────────────────────────────────────────────────────────

@Composable
fun MoreTab(onLogout: () -> Unit, onUnpair: () -> Unit, snack: SnackbarHostState, onMore: (() -> Unit)?) {
    val ctx = LocalContext.current
    val app = getApp(ctx)
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Counts up after each setting, so the values read from the settings are read again.
    var stand by remember { mutableIntStateOf(0) }
    val still = remember { mutableStateOf(Updater.canSilent(ctx)) }
    val upd = remember { mutableStateOf("") }
    val loginFehler = remember { mutableStateOf<String?>(null) }
    val koppelFehler = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val me = app.me.value

    val d = stand.let {
        val pushAn = Push.enabled(ctx)
        MehrDaten(
            angemeldet = app.signedIn.value,
            name = me?.name ?: app.konto.name,
            email = me?.email ?: app.konto.email,
            standorte = app.sites.value.size,
            loginFehler = loginFehler.value ?: koppelFehler.value.ifEmpty { null },
            bild = app.avatar.value,
            einrichtungAus = me?.gesehen?.contains("einrichtung") == true,
            einladungen = me?.einladungen ?: 0,
            pushAn = pushAn,
            pushStatus = Push.stand(ctx) ?: if (pushAn) "wird eingerichtet" else "aus",
            sperreAn = LockSettings.enabled(ctx),
            sperreMoeglich = LockSettings.available(ctx),
            sperreNach = LockSettings.timeoutSec(ctx),
            version = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "",
            stilleUpdates = still.value,
            updateText = upd.value,
            absturz = CrashReporter.pending(ctx),
            rundeMoeglich = onMore != null,
            look = Look.mode,
            selfUpdate = Updater.mayInstall(ctx),
            demo = app.demo.value,
            gekoppelt = app.auth.isPaired(),
            lokal = app.source.value == "local" && app.auth.isLoggedIn,
            backendName = app.auth.userName,
            apiAdresse = app.auth.baseUrl,
        )
    }
    // Asks Android to let this app install its own updates.
    val erlaubnis = {
        try {
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }
    val a = MehrAktionen(
        abmelden = onLogout,
        push = { on ->
            Push.setEnabled(ctx, on)
            if (on) Push.setup(ctx) else Push.disable(ctx)
            stand++
        },
        sperre = { on -> LockSettings.setEnabled(ctx, on); (ctx as? MainActivity)?.applySecureFlag(); stand++ },
        sperreNach = { s -> LockSettings.setTimeoutSec(ctx, s); stand++ },
        look = { Look.save(ctx, it) },
        einrichtung = { zeigen -> app.setMark("einrichtung", !zeigen) },
        update = { scope.launch { UpdateCheck(ctx, erlaubnis, still, upd).run() } },
        erlaubnis = { erlaubnis(); stand++ },
        absturz = {
            d.absturz?.let { clipboard.setText(AnnotatedString(it)) }
            scope.launch { snack.showSnackbar("Absturzbericht kopiert") }
        },
        runde = onMore,
        adresse = { eingabe ->
            val url = eingabe.trim()
            if (!url.startsWith("https://")) scope.launch { ShowAddressError(snack).run() }
            else {
                // A changed address drops the session, so a paired phone signs in again.
                val anders = url.trimEnd('/') != app.auth.baseUrl.trimEnd('/')
                app.auth.setBaseUrl(url)
                stand++
                scope.launch { ShowSavedSnackbar(snack, anders && app.auth.isPaired()).run() }
            }
        },
        koppeln = { code, name ->
            if (!busy.value) {
                busy.value = true; koppelFehler.value = ""; loginFehler.value = null
                scope.launch { pairDevice(ctx, { stand++ }, mutableStateOf(code), mutableStateOf(name), koppelFehler, busy) }
            }
        },
        anmelden = {
            if (!busy.value) {
                busy.value = true; koppelFehler.value = ""; loginFehler.value = null
                scope.launch { doLogin(ctx, { app.selectSource("local"); stand++ }, loginFehler, busy) }
            }
        },
        entkoppeln = { onUnpair(); stand++ },
        demoEnde = { app.endDemo() },
    )
    MehrInhalt(d, a)
}

/** Eine Zeile mit Titel, Erklärung und einem Schalter rechts. */
@Composable
private fun Schalterzeile(titel: String, text: String, schalter: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(titel, color = ink, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
            Text(text, color = leise, fontSize = 12.5.sp, lineHeight = 17.sp)
        }
        Spacer(Modifier.width(12.dp))
        schalter()
    }
}

/** Der Inhalt des Reiters „Mehr“: genau, was [d] zeigt und [a] auslöst. */
@Composable
private fun MehrInhalt(d: MehrDaten, a: MehrAktionen) {
    var adresse by remember(d.apiAdresse) { mutableStateOf(d.apiAdresse) }
    var code by remember { mutableStateOf("") }
    var geraet by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (d.demo) Karte {
            Kartentitel("Demo")
            Text("Du siehst Beispieldaten zweier Standorte.", color = body, fontSize = 13.5.sp)
            OutlinedButton(a.demoEnde, Modifier.fillMaxWidth().padding(top = 10.dp), shape = RoundedCornerShape(12.dp)) {
                Text("Demo beenden", color = ink)
            }
        }
        if (d.angemeldet) Karte {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Kontobild(kuerzel(d.name, d.email), d.bild, 48)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(d.name.ifBlank { d.email }, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (d.name.isNotBlank()) Text(d.email, color = leise, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        (if (d.standorte == 1) "1 Standort" else "${d.standorte} Standorte") +
                            when (d.einladungen) { 0 -> ""; 1 -> " · 1 Einladung"; else -> " · ${d.einladungen} Einladungen" },
                        color = leise, fontSize = 13.sp,
                    )
                }
            }
            TextButton(a.abmelden, Modifier.padding(top = 6.dp)) { Text("Abmelden", color = red) }
        }

        Karte {
            Kartentitel("Benachrichtigungen")
            Schalterzeile("Meldungen auf dieses Handy", d.pushStatus) { MehrPushToggle(d, a) }
        }

        Karte {
            Kartentitel("App-Sperre")
            Schalterzeile(
                "Mit Fingerabdruck oder PIN öffnen",
                if (d.sperreMoeglich) "Sperrt beim Wechsel in den Hintergrund" else "Am Handy ist keine Bildschirmsperre eingerichtet",
            ) {
                // Without a screen lock the app could not be opened again, so it can only be switched off.
                if (d.sperreMoeglich || d.sperreAn) MehrSperreToggle(d, a)
            }
            if (d.sperreAn) Row(
                Modifier.padding(top = 6.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                listOf(0 to "sofort", 30 to "30 s", 60 to "1 min", 300 to "5 min").forEach { (s, text) ->
                    Auswahl(text, d.sperreNach == s) { a.sperreNach(s) }
                }
            }
        }

        Karte {
            Kartentitel("Aussehen")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("light" to "Hell", "dark" to "Dunkel", "system" to "System").forEach { (v, text) ->
                    Auswahl(text, d.look == v) { a.look(v) }
                }
            }
            if (d.angemeldet && !d.demo) Schalterzeile(
                "Einrichtungshinweise",
                if (d.einrichtungAus) "Dauerhaft ausgeblendet, nur Dringendes bleibt" else "In der Übersicht",
            ) { Toggle(!d.einrichtungAus, a.einrichtung) }
        }

        Karte {
            Kartentitel("App", d.version)
            Text(
                if (d.stilleUpdates) "Updates spielen sich von selbst ein." else "Updates spielst du mit einer Rückfrage ein.",
                color = body, fontSize = 13.5.sp,
            )
            if (d.updateText.isNotEmpty()) Text(d.updateText, color = leise, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            if (!d.selfUpdate) TextButton(a.erlaubnis) { Text("Installieren aus dieser App erlauben", color = orange) }
            OutlinedButton(a.update, Modifier.fillMaxWidth().padding(top = 10.dp), shape = RoundedCornerShape(12.dp)) {
                Text("Nach Updates suchen", color = ink)
            }
            val runde = a.runde
            if (d.rundeMoeglich && runde != null) TextButton(runde, Modifier.padding(top = 4.dp)) {
                Text("Rundgang noch einmal", color = leise)
            }
        }

        d.absturz?.let { bericht ->
            Karte {
                Kartentitel("Letzter Absturz")
                Text(
                    bericht.lines().take(8).joinToString("\n"), color = leise, fontSize = 11.sp, lineHeight = 15.sp,
                    fontFamily = FontFamily.Monospace,
                )
                TextButton(a.absturz) { Text("Kopieren", color = orange) }
            }
        }

        Karte {
            Kartentitel("Eigenes Backend", d.backendName)
            Text("Im Heimnetz oder per VPN – mit Aktionen.", color = leise, fontSize = 13.sp)
            OutlinedTextField(
                adresse, { adresse = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
                label = { Text("Adresse") }, singleLine = true,
            )
            TextButton({ a.adresse(adresse) }) { Text("Speichern", color = orange) }
            if (!d.gekoppelt) {
                OutlinedTextField(code, { code = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Kopplungscode") }, singleLine = true)
                OutlinedTextField(geraet, { geraet = it.take(40) }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("Gerätename") }, singleLine = true)
                Button({ a.koppeln(code, geraet) }, Modifier.fillMaxWidth().padding(top = 12.dp),
                    enabled = code.isNotBlank(), shape = RoundedCornerShape(12.dp)) { Text("Koppeln") }
            } else {
                if (!d.lokal) Button(a.anmelden, Modifier.fillMaxWidth().padding(top = 4.dp), shape = RoundedCornerShape(12.dp)) {
                    Text("Anmelden")
                }
                TextButton(a.entkoppeln) { Text("Entkoppeln", color = red) }
            }
            d.loginFehler?.let { Text(it, color = red, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 6.dp)) }
        }
    }
}
