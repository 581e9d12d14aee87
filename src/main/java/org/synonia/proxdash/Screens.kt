package org.synonia.proxdash

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Wählt den Bildschirm: Konsole, Willkommen, Einrichten, Standortliste oder das Dashboard. */
@Composable
fun Root() {
    val ctx = LocalContext.current
    val app = getApp(ctx)
    val signedIn = app.signedIn.value
    // Startschritt: Konto nachladen; die Standorte einmal pro Prozess (ein gelöschter fällt dabei aufs Startziel).
    LaunchedEffect(signedIn) {
        if (!signedIn) return@LaunchedEffect
        refreshRoot(app)
        if (app.startErledigt) return@LaunchedEffect
        app.startErledigt = true
        oderNull { app.refreshSites() }
    }

    app.terminal.value?.let { t ->
        TerminalScreen(t, app.sites.value.find { it.tenant == t.tenant }?.label ?: t.tenant) { app.terminal.value = null }
        return
    }
    val source = app.source.value
    val demo = app.demo.value
    val aktiv = aktiveSite(app)
    val gekoppelt = remember(source, signedIn) { app.auth.isPaired() }
    when {
        source == "local" || aktiv != null -> key(source) { Dashboard(app, aktiv, gekoppelt) }
        !signedIn && !demo && !gekoppelt -> WelcomeScreen(
            busy = app.loginBusy.value, error = app.loginError.value,
            onLogin = { app.loginError.value = startKontoLogin(ctx) },
            onDemo = { app.startDemo() },
        )
        signedIn && !demo && !gekoppelt && app.sites.value.isEmpty() -> ConnectScreen(onLogout = { app.logoutKonto() })
        else -> Standortliste(app, gekoppelt)
    }
}

/** Alle Standorte (und das eigene Backend, wenn gekoppelt) zur Wahl. */
@Composable
private fun Standortliste(app: App, gekoppelt: Boolean) {
    Column(
        Modifier.fillMaxSize().background(bg).systemBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Wordmark(22)
        Text("Standorte", color = ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Kopf,
            modifier = Modifier.padding(top = 18.dp, bottom = 4.dp))
        app.sites.value.forEach { s ->
            Standortzeile(s.label.ifEmpty { s.tenant },
                (if (s.art == "vps") "Server" else "Proxmox") + if (s.online) "" else " · nicht erreichbar",
                if (s.online) green else red) { app.selectSource(s.tenant) }
        }
        if (gekoppelt) Standortzeile("Eigenes Backend", "Heimnetz oder VPN · mit Aktionen", null) { app.selectSource("local") }
        if (app.demo.value) TextButton(onClick = { app.endDemo() }) { Text("Demo beenden", color = leise) }
    }
}

@Composable
private fun Standortzeile(titel: String, unter: String, punkt: androidx.compose.ui.graphics.Color?, onClick: () -> Unit) {
    Karte(Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (punkt != null) { Punkt(punkt); Spacer(Modifier.width(10.dp)) }
            Column(Modifier.weight(1f)) {
                Text(titel, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(unter, color = leise, fontSize = 13.sp)
            }
        }
    }
}

/** Kopf, Reiter je Art des Standorts, Fußleiste, Meldungen und die Tour darüber. */
@Composable
private fun Dashboard(app: App, aktiv: KontoSite?, gekoppelt: Boolean) {
    val einzeln = aktiv?.art == "vps"
    val reiter = remember(einzeln) {
        if (einzeln) listOf(Reiter("Übersicht", ZeichenUebersicht), Reiter("Container", ZeichenKiste),
            Reiter("Verlauf", ZeichenVerlauf), Reiter("Mehr", ZeichenMehr))
        else listOf(Reiter("Übersicht", ZeichenUebersicht), Reiter("Gäste", ZeichenGaeste),
            Reiter("Verlauf", ZeichenVerlauf), Reiter("Sicherung", ZeichenSicherung), Reiter("Mehr", ZeichenMehr))
    }
    val tab = remember { mutableIntStateOf(0) }
    val refresh = remember { mutableIntStateOf(0) }
    val runde = remember { mutableStateOf(false) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val toTab: (String) -> Unit = remember(reiter) { { n -> reiter.indexOfFirst { it.name == n }.takeIf { it >= 0 }?.let { tab.intValue = it } } }
    val mehrere = app.sites.value.size + (if (gekoppelt) 1 else 0) > 1
    val name = app.me.value?.name ?: app.konto.name
    val kuerzel = kuerzel(name, app.konto.email)
    val age = rememberUpdatedState(aktiv?.let { app.api.cloud?.agentLastSeen ?: it.last_seen })

    // Die Sitzung am eigenen Backend endete (401 oder kein Token): Hinweis statt stiller Fehler.
    DisposableEffect(app.auth) {
        val l: () -> Unit = {
            scope.launch { if (snack.currentSnackbarData == null) snack.showSnackbar("Sitzung abgelaufen – unter „Mehr“ neu anmelden") }
            Unit
        }
        app.auth.sessionLostListeners.add(l)
        SessionLostDisposable(app.auth, l)
    }
    // Die Tour startet von selbst, solange das Konto sie nicht als gesehen führt.
    LaunchedEffect(app.me.value?.gesehen) {
        val m = app.me.value ?: return@LaunchedEffect
        if (!app.demo.value && "app" !in m.gesehen.orEmpty()) runde.value = true
    }

    val ziele = remember { Tourziele() }
    CompositionLocalProvider(LocalTourziele provides (if (runde.value) ziele else null)) {
        Box(Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { HeaderContent(aktiv, einzeln, app, mehrere, true, kuerzel, tab, reiter, age).invoke() },
                bottomBar = { BottomBar(reiter, tab).invoke() },
                snackbarHost = { SnackbarContent(snack).invoke() },
                containerColor = bg,
            ) { pad ->
                MainContent(
                    reiter, onLogout = { app.logoutKonto() },
                    onUnpair = {
                        app.auth.unpair()
                        if (app.source.value == "local") app.selectSource(if (app.signedIn.value) app.startziel() else "")
                    },
                    snack, aktiv, tab, app, runde, refresh, toTab,
                ).invoke(pad)
            }
            if (runde.value) Tourblatt(
                halte = tourhalte(einzeln, reiter.map { it.name }, mehrere), ziele = ziele,
                onHalt = { h -> h.reiter?.let(toTab) },
                onEnde = { runde.value = false; app.markTourSeen() },
            )
        }
    }
}

/** Anfangsbuchstaben der ersten zwei Namensteile; ohne Namen der erste Buchstabe der E-Mail. */
internal fun kuerzel(name: String, email: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { email.take(1).uppercase() }

/** Gesperrt: nichts von der App ist zu sehen, bis die Biometrie-Abfrage gelingt. */
@Composable
fun LockScreen(onUnlock: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(bg).systemBarsPadding().padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = orange, modifier = Modifier.size(40.dp))
        Text("ProxDash ist gesperrt", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = Kopf,
            modifier = Modifier.padding(top = 16.dp))
        Button(onClick = onUnlock, shape = RoundedCornerShape(12.dp), modifier = Modifier.padding(top = 20.dp)) { Text("Entsperren") }
    }
}

/** Kurzer Auftakt beim frischen Start: Wortmarke, drei Vorteile nacheinander; endet von selbst oder per Tipp. */
@Composable
fun IntroOverlay(onDone: () -> Unit) {
    val teile = remember { List(3) { Animatable(0f) } }
    val fertig = rememberUpdatedState(onDone)
    LaunchedEffect(Unit) {
        teile.forEachIndexed { i, a -> launch { animateIntroItem(i, a) } }
        delay(2_200)
        fertig.value()
    }
    Column(
        Modifier.fillMaxSize().background(bg).pointerInput(Unit) { detectTapGestures { fertig.value() } }
            .systemBarsPadding().padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Wordmark(34)
        Spacer(Modifier.height(28.dp))
        listOf(
            Triple(Icons.Default.Home, "Alles auf einen Blick", "Auslastung, Speicher, Gäste und Dienste je Standort"),
            Triple(Icons.Default.Notifications, "Meldungen sofort aufs Handy", "Wenn ein Dienst ausfällt oder ein Server verstummt"),
            Triple(Icons.Default.Lock, "Du bestimmst, was geht", "Der Agent liest nur – Konsole und Neustart gibt es erst, wenn du sie am Server einschaltest"),
        ).forEachIndexed { i, (zeichen, titel, text) ->
            Box(Modifier.graphicsLayer {
                alpha = teile[i].value.coerceIn(0f, 1f)
                translationY = (1f - teile[i].value) * 40f
            }) { Vorteil(zeichen, titel, text) }
        }
    }
}
