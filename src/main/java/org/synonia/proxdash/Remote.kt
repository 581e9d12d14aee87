/*
 * Runs remote actions on a tenant's server and provides the screens for them. Restart, upgrade and
 * reboot requests are each built from a timestamp, a device-key signature over
 * Protocol.authMessage and a hand-built JSON body. runJob then posts the job and polls for its
 * result. MaintenanceSheet, PairSheet and LogSheet render these flows inside DetailSheet, and they
 * pass MutableState holders to helpers so coroutines can update the UI. TerminalScreen hosts
 * xterm.js in a WebView built from bundled assets and moves base64-encoded bytes between the page
 * and a TerminalSession through a JavaScript bridge.
 */
package org.synonia.proxdash

import android.content.Context
import android.os.Build
import android.util.Base64
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Unknown keys are ignored, so extra fields in a server answer do not make decoding of JobId or
 * JobResult fail.
 */
internal val lenient = Json { ignoreUnknownKeys = true }
/**
 * NO_WRAP yields one line without breaks, which lets the result be spliced into the JSON bodies
 * here and into a JavaScript string literal.
 */
internal fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
internal fun dec(s: String) = Base64.decode(s, Base64.DEFAULT)

/** Gibt den Auftrag ab und fragt bis zu achtmal nach dem Ergebnis. */
suspend fun runJob(konto: Konto, tenant: String, body: String): JobResult {
    // The POST answer only supplies the job id. The body is sent exactly as the caller built it,
    // so it must already be valid JSON.
    val id = lenient.decodeFromString<JobId>(
        konto.request("POST", "/v1/web/sites/$tenant/auftrag", body)
    ).id
    // Asks for the job state at most eight times and returns the first answer whose fertig flag is
    // set. If none is finished, control falls through to the failure below.
    repeat(8) {
        val r = lenient.decodeFromString<JobResult>(
            konto.request("GET", "/v1/web/auftrag/$id")
        )
        if (r.fertig) return r
    }
    // This is marked finished but not ok, so callers handle an unanswered job like any other
    // failed job instead of waiting longer.
    return JobResult(fertig = true, ok = false, fehler = "Der Agent hat nicht geantwortet")
}

/** Startet einen Dienst neu. */
suspend fun restartService(
    activity: FragmentActivity,
    konto: Konto,
    key: DeviceKey,
    tenant: String,
    service: String,
): JobResult {
    // One millisecond timestamp goes into both the signed message and the body, so the signature
    // and the sent ts carry the same value.
    val ts = System.currentTimeMillis()
    // The signed message binds the tenant, the action name restart and the service name's bytes.
    // The body's art value neustart is a different word from that action name.
    val msg = Protocol.authMessage(tenant, "restart", listOf(Protocol.bytes(service)), ts)
    val sig = key.sign(activity, "$service neu starten", msg)
    // JsonPrimitive renders the service name as a quoted, escaped JSON string. key.id and the
    // base64 signature are placed raw between literal quotes.
    val body = "{\"art\":\"neustart\",\"dienst\":${JsonPrimitive(service)}," +
               "\"geraet\":\"${key.id}\",\"ts\":$ts,\"sig\":\"${b64(sig)}\"}"
    return runJob(konto, tenant, body)
}

/** Spielt Paket-Aktualisierungen ein oder startet den Server neu. */
suspend fun maintainServer(
    activity: FragmentActivity,
    konto: Konto,
    key: DeviceKey,
    tenant: String,
    reboot: Boolean,
): JobResult {
    val ts = System.currentTimeMillis()
    val prompt = if (reboot) "Server neu starten" else "Aktualisierungen einspielen"
    // reboot picks both the prompt and the signed action name, reboot or upgrade. Both are always
    // signed over the fixed subject system.
    val msg = Protocol.authMessage(tenant, if (reboot) "reboot" else "upgrade", listOf(Protocol.bytes("system")), ts)
    val sig = key.sign(activity, prompt, msg)
    // The job kind differs from the signed action name: systemneustart for a reboot, pakete for an
    // upgrade.
    val art = if (reboot) "systemneustart" else "pakete"
    val body = "{\"art\":\"$art\",\"dienst\":\"system\"," +
               "\"geraet\":\"${key.id}\",\"ts\":$ts,\"sig\":\"${b64(sig)}\"}"
    return runJob(konto, tenant, body)
}

/** Liest den letzten Aktualisierungs-Stand. */
suspend fun upgradeState(konto: Konto, tenant: String): JobResult =
    runJob(konto, tenant, "{\"art\":\"pakete_stand\",\"dienst\":\"system\"}")

/** Server neu starten oder Aktualisierungen einspielen. */
@Composable
fun MaintenanceSheet(
    tenant: String,
    server: String,
    reboot: Boolean,
    hint: String?,
    command: String?,
    open: Int?,
    onPair: () -> Unit,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    val app = ctx.app
    val scope = rememberCoroutineScope()
    // Each state is kept both as its MutableState holder and as a delegated var. maintenanceRun
    // receives the holders and writes to them from its coroutine, while the UI reads through the
    // delegates.
    val busyWert = remember { mutableStateOf(false) }
    var busy by busyWert
    val errorWert = remember { mutableStateOf<String?>(null) }
    var error by errorWert
    val runWert = remember { mutableStateOf<JobResult?>(null) }
    var run by runWert
    val rebootingWert = remember { mutableStateOf(false) }
    // Only a read-only delegate exists here, so rebooting changes only through rebootingWert
    // inside maintenanceRun.
    val rebooting by rebootingWert
    // A job counts as running only while its last reported zustand is laeuft. A null run counts as
    // not running.
    val running = run?.zustand == "laeuft"

    // Beim Öffnen der Aktualisierungs-Karte den letzten Stand holen – nur ohne Hinweis.
    LaunchedEffect(hint, reboot) {
        // The effect is keyed on hint and reboot, so it fetches again when the sheet turns into
        // the upgrade card without a hint.
        if (hint != null || reboot) return@LaunchedEffect
        refreshMaintenance(app, tenant, onRun = { run = it })
    }

    // Läuft der Auftrag, alle vier Sekunden den Stand nachfragen.
    LaunchedEffect(running) {
        // running is the effect key, so the loop below is cancelled once a refresh reports another
        // state. For example, laeuft followed by fertig ends polling after that fetch.
        if (!running) return@LaunchedEffect
        while (true) {
            delay(4_000)
            refreshMaintenance(app, tenant, onRun = { run = it })
        }
    }

    DetailSheet(onClose) {
        Text(
            if (reboot) "Server neu starten" else "Aktualisierungen einspielen",
            color = ink, fontSize = 20.sp, fontFamily = Kopf, fontWeight = FontWeight.Bold,
            letterSpacing = (-0.4).sp,
        )
        Text(server, color = leise, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))

        // ── Nur Hinweis ──────────────────────────────────────────────────
        if (hint != null) {
            Text(hint, color = body, fontSize = 13.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 12.dp))
            if (command != null) {
                Text(
                    command, color = body, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp)).background(bg)
                        .border(1.dp, linie, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 8.dp),
                )
            }
            // Returning from the content lambda leaves a card with only the hint, with no button
            // and no run output.
            return@DetailSheet
        }

        // ── Nach dem Neustart ────────────────────────────────────────────
        if (rebooting) {
            Text(
                "Der Server startet in wenigen Sekunden neu. Er meldet sich wieder, sobald der Agent läuft – " +
                    "meist nach ein bis zwei Minuten.",
                color = body, fontSize = 13.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 12.dp),
            )
            // While rebooting, this message replaces the button and the output section.
            return@DetailSheet
        }

        // ── Kein Lauf ────────────────────────────────────────────────────
        if (!running) {
            // The count appears only when open is positive. For example, open = 3 gives "Die 3
            // offenen", while null or 0 falls back to "Alle offenen".
            Text(
                if (reboot) "Alles, was auf dem Server läuft, ist währenddessen nicht erreichbar."
                else "${if (open != null && open > 0) "Die $open offenen" else "Alle offenen"} Paket-Aktualisierungen " +
                    "werden eingespielt. Dienste können dabei kurz neu starten. Entfernt wird nichts.",
                color = body, fontSize = 13.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 12.dp),
            )
            Text(
                "Du bestätigst mit Fingerabdruck oder Geräte-PIN.",
                color = leise, fontSize = 12.5.sp, modifier = Modifier.padding(top = 4.dp),
            )
            error?.let { Text(it, color = red, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 10.dp)) }
            // An unpaired device is sent to onPair instead of signing. Otherwise the old error is
            // cleared, and busy disables the button until busyWert is set back.
            Button(
                onClick = {
                    if (!app.deviceKey.paired(tenant)) { onPair(); return@Button }
                    busy = true; error = null
                    scope.launch { maintenanceRun(ctx, app, tenant, reboot, errorWert, rebootingWert, runWert, busyWert) }
                },
                enabled = !busy, modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                MaintenanceButtonText(busyWert, reboot, runWert)
            }
        }

        // ── Stand / Ausgabe des letzten Laufs ────────────────────────────
        if (!reboot) { run?.let { r ->
            Text(
                when {
                    // This is checked before ok, so a running job never shows a verdict.
                    // fertig-neustart is also checked before ok, so it gets the pending-reboot
                    // notice even when ok is true.
                    running -> "Die Aktualisierung läuft – sie läuft auch weiter, wenn du das hier schließt."
                    r.zustand == "fertig-neustart" -> "Letzter Lauf: eingespielt. Ein Neustart des Servers steht aus."
                    r.ok -> "Letzter Lauf: eingespielt, kein Neustart nötig."
                    else -> "Letzter Lauf: ${r.fehler.ifBlank { "fehlgeschlagen" }}."
                },
                color = if (running) body else if (r.ok) green else red,
                fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 14.dp),
            )
            if (r.text.isNotBlank()) {
                // Only the last 6000 characters of the trimmed output are shown. Horizontal
                // scrolling lets long lines run past the sheet width.
                Text(
                    r.text.trim().takeLast(6000),
                    color = body, fontSize = 11.sp, lineHeight = 15.sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(bg).horizontalScroll(rememberScrollState()).padding(10.dp),
                )
            }
        } }
    }
}

/** Holt den Aktualisierungs-Stand; Fehler außer Abbruch bleiben still. */
private suspend fun refreshMaintenance(
    app: App, tenant: String, onRun: (JobResult) -> Unit,
) { try {
    // Any real state is passed on. An empty zustand or nie means there was no earlier run, and the
    // current run is left unchanged.
    val r = upgradeState(app.konto, tenant)
    (if (r.zustand.isEmpty() || r.zustand == "nie") null else r)?.let(onRun)
} catch (e: CancellationException) { throw e } catch (_: Exception) {} }

/** Formular zum Koppeln dieses Handys mit einem Server. */
@Composable
fun PairForm(server: String, busy: Boolean, error: String?, onPair: (String, String) -> Unit) {
    val clip = LocalClipboardManager.current
    var code by remember { mutableStateOf("") }
    // The default name is manufacturer and model, trimmed and capped at 40 characters, the same
    // cap the name field applies below.
    var name by remember { mutableStateOf("${Build.MANUFACTURER} ${Build.MODEL}".trim().take(40)) }
    // Nothing here resets copied, so after the first tap the label stays kopiert while the form is
    // composed.
    var copied by remember { mutableStateOf(false) }
    Text("Dieses Handy koppeln", color = ink, fontSize = 20.sp, fontFamily = Kopf,
        fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp)
    Text(
        "Einmal je Server. Danach bestätigst du mit Fingerabdruck oder Geräte-PIN statt mit einem Code – " +
            "der Schlüssel dafür verlässt dieses Handy nie.",
        color = leise, fontSize = 13.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 6.dp),
    )
    Text("1 · Am Server „$server“ ausführen", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(top = 16.dp))
    // Tapping anywhere in the row copies the exact command text shown inside it.
    Row(
        Modifier.padding(top = 8.dp).clip(RoundedCornerShape(8.dp)).background(bg)
            .border(1.dp, linie, RoundedCornerShape(8.dp))
            .clickable { clip.setText(AnnotatedString("proxdash-agent geraete neu")); copied = true }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("proxdash-agent geraete neu", color = body, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(10.dp))
        Text(if (copied) "kopiert" else "kopieren", color = if (copied) green else leise, fontSize = 11.5.sp)
    }
    Text("2 · Den Code von dort eingeben", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(top = 16.dp))
    // Input is uppercased, reduced to characters of Protocol.ALPHABET plus the hyphen, and cut to
    // 19 characters. Anything outside that set is discarded as it is typed.
    OutlinedTextField(
        value = code, onValueChange = { code = it.uppercase().filter { c -> c in Protocol.ALPHABET + "-" }.take(19) },
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        textStyle = TextStyle(fontSize = 16.sp, letterSpacing = 1.sp, fontFamily = FontFamily.Monospace),
        placeholder = { Text("GEFS-WLZT-6MGK-…") }, singleLine = true,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters, autoCorrectEnabled = false),
    )
    OutlinedTextField(
        value = name, onValueChange = { name = it.take(40) },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Gerätename") }, singleLine = true,
    )
    error?.let { Text(it, color = red, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 10.dp)) }
    Button(
        onClick = { onPair(code, name) },
        enabled = !busy && Protocol.cleanCode(code).length == Protocol.CODE_LENGTH,
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        shape = RoundedCornerShape(12.dp),
    ) { Text(if (busy) "Kopple …" else "Koppeln") }
}

/** Koppelt dieses Handy nachträglich mit einem Server. */
@Composable
fun PairSheet(tenant: String, server: String, onDone: () -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.app
    val scope = rememberCoroutineScope()
    // These holders are passed whole to pairDevice, so it can update busy and error after its
    // coroutine finishes.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    DetailSheet(onClose) {
        PairForm(server, busy.value, error.value) { code, name ->
            busy.value = true; error.value = null
            scope.launch { pairDevice(app, tenant, code, name, onDone, error, busy) }
        }
    }
}

/** Die Konsole: xterm.js in einer WebView. */
private fun terminalPage(ctx: Context): String {
    // Reads a bundled asset as text. Each asset is inlined into the page, so loading the terminal
    // needs no file or network access.
    fun asset(name: String) = ctx.assets.open(name).bufferedReader().use { it.readText() }
    // In the script, typed data is UTF-8 encoded, base64-encoded and sent to Android.input, and
    // resizes go to Android.size. Android.ready reports the fitted columns and rows once at load.
    // w decodes base64 into bytes for term.write, and f focuses the terminal; Kotlin calls both
    // through evaluateJavascript.
    return """<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
<style>${asset("xterm.css")} html,body{margin:0;height:100%;background:#111315;overflow:hidden} #t{position:absolute;top:6px;left:6px;right:6px;bottom:0}</style></head>
<body><div id="t"></div><script>${asset("xterm.js")}</script><script>${asset("addon-fit.js")}</script><script>
const term = new Terminal({fontSize: 13, fontFamily: 'monospace', cursorBlink: true, scrollback: 3000, theme: {background: '#111315', foreground: '#e6e6e3', cursor: '#f2661f'}});
const fit = new FitAddon.FitAddon(); term.loadAddon(fit); term.open(document.getElementById('t')); fit.fit();
const enc = new TextEncoder();
function b64(bytes) { let s = ''; for (const b of bytes) s += String.fromCharCode(b); return btoa(s); }
term.onData(d => Android.input(b64(enc.encode(d))));
term.onResize(e => Android.size(e.cols, e.rows));
new ResizeObserver(() => fit.fit()).observe(document.getElementById('t'));
function w(s) { term.write(Uint8Array.from(atob(s), c => c.charCodeAt(0))); }
function f() { term.focus(); }
Android.ready(term.cols, term.rows);
</script></body></html>"""
}

/** Die Konsole: dunkle Fläche, Tastenleiste über der Tastatur. */
@Composable
fun TerminalScreen(target: TerminalTarget, server: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.app
    // The cast fails at runtime unless this screen sits in a FragmentActivity, which session.run
    // receives.
    val activity = ctx as FragmentActivity
    var open by remember { mutableStateOf(false) }
    var ended by remember { mutableStateOf<String?>(null) }
    var ctrlLatched by remember { mutableStateOf(false) }

    // session, size, bridge and view are remembered, so one connection and one WebView survive
    // recomposition. The bridge gets the size deferred that the connect effect awaits.
    val session = remember { TerminalSession(app.konto, app.deviceKey, target.tenant, target.guest) }
    val size = remember { CompletableDeferred<Pair<Int, Int>>() }
    val bridge = remember { TerminalBridge(session, size) }
    val view = remember {
        WebView(ctx).apply {
            // JavaScript is needed for xterm.js. File and content access are off because all page
            // content arrives inline.
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.blockNetworkLoads = true   // xterm.js kommt vollständig mit der App
            setBackgroundColor(0xFF111315.toInt())
            // It is registered under the name Android, which the page script calls for input, size
            // and ready.
            addJavascriptInterface(bridge, "Android")
            // The page loads from a string. The fixed HTTPS base URL only gives it an origin;
            // nothing is fetched from it.
            loadDataWithBaseURL("https://terminal.invalid/", terminalPage(ctx), "text/html", "utf-8", null)
        }
    }

    DisposableEffect(Unit) {
        // Meldet die Brücke einen Strg-Gebrauch, den Merker im UI-Thread lösen.
        bridge.onCtrlUsed = { view.post { ctrlLatched = false } }
        // Output bytes are base64-encoded and passed to the page's w on the UI thread. The base64
        // alphabet has no quote characters, so it fits inside the single-quoted literal.
        session.onOutput = { view.post { view.evaluateJavascript("w('${b64(it)}')", null) } }
        // Its result serves as this effect's dispose handler, which runs when the screen leaves
        // composition.
        WebViewDisposer(view)
    }

    // Die Verbindung startet erst, wenn der Browser seine Größe kennt.
    LaunchedEffect(Unit) {
        val (cols, rows) = size.await()
        // session.run suspends for the whole session, and its callback sets open once connected.
        // Its return value becomes ended. A non-cancellation exception shows its message instead,
        // or a fixed text when it has none.
        ended = try { session.run(activity, cols, rows) { open = true } }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { e.message ?: "Die Konsole ließ sich nicht öffnen" }
        // This is reached after both a normal end and a caught error, so the key row stops sending
        // either way.
        open = false
    }

    // Back closes the screen at once, with no confirmation and whatever the session state.
    BackHandler { onClose() }
    val termBg = Color(0xFF111315); val fg = Color(0xFFE6E6E3); val dim = Color(0xFF9B9EA4)

    Column(Modifier.fillMaxSize().background(termBg).windowInsetsPadding(WindowInsets.systemBars).imePadding()) {
        // ── Kopf ─────────────────────────────────────────────────────────
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Schließen", tint = fg) }
            Column(Modifier.weight(1f)) {
                Text(target.guest.name ?: "Gast ${target.guest.vmid}", color = fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(
                    when {
                        ended != null -> "beendet"
                        // ended is checked first, so a finished session shows beendet even though
                        // open was true earlier.
                        open -> "$server · verschlüsselt bis zum Server"
                        else -> "verbinde …"
                    }, color = dim, fontSize = 12.sp, maxLines = 1,
                )
            }
            Text("Tastatur", color = orange, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .clickable { view.requestFocus(); view.evaluateJavascript("f()", null)
                    // Die Bildschirmtastatur eigens anfordern.
                    (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0)
                }.padding(8.dp))
        }

        // ── Fläche ───────────────────────────────────────────────────────
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            AndroidView({ view }, Modifier.fillMaxSize())
            // The end message is drawn over the WebView, which stays visible behind it.
            ended?.let {
                Column(
                    Modifier.align(Alignment.Center).padding(24.dp).clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF1C1D1F)).padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(it, color = fg, fontSize = 14.sp, lineHeight = 20.sp)
                    TextButton(onClick = onClose, modifier = Modifier.padding(top = 6.dp)) { Text("Schließen") }
                }
            }
        }

        // ── Tastenleiste über der Tastatur ───────────────────────────────
        val send = { b: ByteArray -> if (open) session.send(b); Unit }
        // send drops bytes while open is false, so taps before connecting or after the end do
        // nothing.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            // Esc, Tab and ^C each send one control byte that matches its label.
            TerminalKey("Esc", false) { send(byteArrayOf(0x1b)) }
            TerminalKey("Tab", false) { send(byteArrayOf(0x09)) }
            // Strg sends nothing itself. It toggles a latch copied to bridge.ctrl, and the
            // bridge's onCtrlUsed callback clears it again.
            TerminalKey("Strg", ctrlLatched) {
                ctrlLatched = !ctrlLatched
                bridge.ctrl = ctrlLatched
            }
            TerminalKey("^C", false) { send(byteArrayOf(0x03)) }
            // Each arrow sends ESC, '[' and a letter, the ANSI cursor sequences. For example, ↑
            // sends 1b 5b 41.
            listOf("←" to "D", "↓" to "B", "↑" to "A", "→" to "C").forEach { (k, c) ->
                TerminalKey(k, false) { send(byteArrayOf(0x1b, 0x5b, c[0].code.toByte())) }
            }
            // These symbols are sent as the bytes of their string through toByteArray, which uses
            // UTF-8 by default in Kotlin.
            listOf("|", "/", "-", "~").forEach { TerminalKey(it, false) { send(it.toByteArray()) } }
        }
    }
}

/**
 * Renders one key as tappable text. active switches to dark text on the orange background, which
 * marks the latched Strg key.
 */
@Composable
private fun TerminalKey(label: String, active: Boolean, onClick: () -> Unit) =
    Text(
        label, color = if (active) Color(0xFF111315) else Color(0xFFE6E6E3),
        fontSize = 13.sp, fontFamily = FontFamily.Monospace,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .background(if (active) orange else Color(0xFF242527))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 9.dp),
    )

/** Protokoll eines Dienstes. */
@Composable
fun LogSheet(service: String, result: JobResult?, onClose: () -> Unit) {
    DetailSheet(onClose) {
        // removeSuffix turns x.service into x. Names without the suffix stay unchanged.
        Text("Protokoll · ${service.removeSuffix(".service")}", color = ink, fontSize = 18.sp, fontFamily = Kopf, fontWeight = FontWeight.Bold)
        // A null result means still loading and shows a spinner. A failed result shows fehler or a
        // fallback. Otherwise the trimmed text appears, or "Keine Zeilen." when it is empty.
        when {
            result == null -> Box(Modifier.fillMaxWidth().padding(vertical = 30.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = orange, strokeWidth = 3.dp)
            }
            !result.ok -> Text(result.fehler.ifBlank { "Das Protokoll ließ sich nicht abrufen" }, color = red, fontSize = 13.5.sp,
                modifier = Modifier.padding(top = 10.dp))
            else -> Text(
                result.text.trim().ifEmpty { "Keine Zeilen." },
                color = body, fontSize = 11.sp, lineHeight = 15.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(top = 10.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(bg).horizontalScroll(rememberScrollState()).padding(10.dp),
            )
        }
    }
}
