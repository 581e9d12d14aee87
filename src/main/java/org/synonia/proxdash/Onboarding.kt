/*
 * Builds the first-run screens: a welcome screen shown before sign-in, and a setup screen that
 * waits for a first site. It also has helpers that hand URLs to the system browser. The welcome
 * screen keeps no state of its own: busy and error come in from the caller, and taps go back out
 * through onLogin and onDemo. startKontoLogin returns a message on failure and null on success,
 * the same nullable shape the welcome screen's error parameter shows. ConnectScreen polls the app
 * object every five seconds while it is composed. It also shares one copied flag with its command
 * step and clears it after a short delay.
 */
package org.synonia.proxdash

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Erster Start: Willkommen → Anmelden ──────

/** Der Ein-Befehl-Installer für den Agent. */
const val INSTALL_BEFEHL = "curl -fsSL https://relay.vendor.example/install.sh | sh"

/** Öffnet den Browser zur Konto-Anmeldung; liefert bei Fehler eine Meldung, sonst null. */
fun startKontoLogin(ctx: Context): String? {
    // startActivity throws when no installed app handles ACTION_VIEW for the URI. Catching
    // Exception turns that, and any failure from getApp or loginUri, into the returned message.
    return try {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, getApp(ctx).konto.loginUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // Null means the browser intent was started, not that the login succeeded.
        null
    } catch (e: Exception) {
        "Es ließ sich kein Browser öffnen."
    }
}

/** Öffnet eine Adresse im Browser. */
fun openUrl(ctx: Context, url: String) {
    // Failures are swallowed, so the caller gets no signal when nothing opens.
    try {
        // FLAG_ACTIVITY_NEW_TASK is required when ctx is not an Activity; otherwise startActivity
        // from a plain Context throws. Uri.parse does not validate the string.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) { }
}

/** Öffnet einen Pfad der ProxDash-Webseite im Browser. */
fun openWeb(ctx: Context, path: String) = openUrl(ctx, "https://proxdash.vendor.example$path")

/** Das ProxDash-Wort in der Marken-Schrift, „dash" in Akzent-Orange. */
@Composable
fun Wordmark(size: Int = 26) {
    Text(
        buildAnnotatedString {
            // Only the "dash" span sets its own color; "prox" takes the ink color passed to Text
            // below.
            append("prox")
            withStyle(SpanStyle(color = orange)) { append("dash") }
        },
        color = ink, fontSize = size.sp, fontWeight = FontWeight.ExtraBold,
        fontFamily = Kopf, letterSpacing = (-0.8).sp
    )
}

/** Vollflächiger Hintergrund. */
@Composable
private fun Kulisse(inhalt: @Composable BoxScope.() -> Unit) {
    // Passing inhalt as the BoxScope content lets callers use BoxScope modifiers such as align on
    // their children.
    Box(Modifier.fillMaxSize().background(bg), content = inhalt)
}

/**
 * Draws one feature row: a 40dp rounded square tinted with 16% orange holding a 21dp icon, a 14dp
 * gap, then the title over muted body text.
 */
@Composable
internal fun Vorteil(zeichen: ImageVector, titel: String, text: String) {
    Row(Modifier.padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(orange.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center
        ) {
            // The null description marks the icon as decorative; the title text next to it carries
            // the meaning for screen readers.
            Icon(zeichen, contentDescription = null, modifier = Modifier.size(21.dp), tint = orange)
        }
        Spacer(Modifier.width(14.dp))
        Column {
            Text(titel, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(text, color = leise, fontSize = 13.sp, lineHeight = 17.sp)
        }
    }
}

// ── Willkommen (vor der Anmeldung) ───────────────────────────────────────────

@Composable
fun WelcomeScreen(busy: Boolean, error: String?, onLogin: () -> Unit, onDemo: () -> Unit = {}) {
    // The outer column takes the system-bar insets, so the bottom buttons stay above the
    // navigation bar.
    Kulisse {
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 26.dp, vertical = 22.dp)
        ) {
            // Nur der obere Inhalt scrollt; der Button darunter bleibt am unteren Rand.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                Wordmark()
                Spacer(Modifier.height(36.dp))

                Text(
                    "Deine Server.", color = ink, fontSize = 37.sp, fontWeight = FontWeight.ExtraBold,
                    fontFamily = Kopf, letterSpacing = (-1.2).sp, lineHeight = 40.sp
                )
                Text(
                    buildAnnotatedString {
                        append("Alle in ")
                        withStyle(SpanStyle(color = orange)) { append("einer App.") }
                    },
                    color = ink, fontSize = 37.sp, fontWeight = FontWeight.ExtraBold,
                    fontFamily = Kopf, letterSpacing = (-1.2).sp, lineHeight = 40.sp
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    "Proxmox-Cluster, VPS und Root-Server an mehreren Standorten – ohne VPN und ohne offene Ports.",
                    color = leise, fontSize = 16.sp, lineHeight = 22.sp
                )

                Spacer(Modifier.height(26.dp))
                Vorteil(
                    Icons.Default.Home, "Alles auf einen Blick",
                    "Auslastung, Speicher, Gäste und Dienste je Standort"
                )
                Vorteil(
                    Icons.Default.Notifications, "Meldungen sofort aufs Handy",
                    "Wenn ein Dienst ausfällt oder ein Server verstummt"
                )
                Vorteil(
                    Icons.Default.Lock, "Du bestimmst, was geht",
                    "Der Agent liest nur – Konsole und Neustart gibt es erst, wenn du sie am Server einschaltest"
                )

                Spacer(Modifier.height(18.dp))
            }

            // Placed outside the scrolling column, so an error stays visible above the button
            // however far the content is scrolled.
            if (error != null) Text(error, color = red, fontSize = 13.sp, modifier = Modifier.padding(bottom = 10.dp))

            // enabled = !busy blocks repeat taps while a sign-in runs. The disabled colors only
            // fade the container to 70% ink instead of switching to the theme's default disabled
            // look.
            Button(
                onClick = onLogin, enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ink, contentColor = bg,
                    disabledContainerColor = ink.copy(alpha = 0.7f), disabledContentColor = bg
                )
            ) {
                WelcomeScreenSignInLabel(busy)
            }

            Spacer(Modifier.height(10.dp))

            // onDemo defaults to an empty lambda, so callers that pass nothing still show this
            // button, but tapping it does nothing.
            TextButton(onClick = onDemo, modifier = Modifier.fillMaxWidth()) {
                Text("Probe ansehen → Demo-Daten", color = leise, fontWeight = FontWeight.SemiBold)
            }

            Text(
                "Die Anmeldung läuft über vendor.example. Beim ersten Mal entsteht dein Konto von selbst.",
                color = leise,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )

            Spacer(Modifier.height(10.dp))
        }
    }
}

// ── Einrichten (eingeloggt, noch ohne Standort) ──────────────────────────────

@Composable
private fun Schritt(nummer: Int, titel: String, inhalt: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. The first padding is the 6dp outer gap between cards. clip
    // comes before background so the fill follows the 14dp corners. The last padding insets the
    // content 16dp inside the border.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(flaeche)
            .border(1.dp, linie, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier.size(28.dp).clip(CircleShape).background(orange),
            contentAlignment = Alignment.Center
        ) {
            Text("$nummer", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all width left after the badge and spacer, so long text
        // wraps instead of pushing past the card edge.
        Column(Modifier.weight(1f)) {
            Text(titel, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            inhalt()
        }
    }
}

@Composable
fun ConnectScreen(onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val app = getApp(ctx)
    val clip = LocalClipboardManager.current
    // The MutableState object is kept, not just the delegated value, so it can be handed to
    // ConnectScreenCommandStep. Both that step and the kopiert delegate below read and write the
    // same state.
    val kopiertWert = remember { mutableStateOf(false) }
    var kopiert by kopiertWert

    // Alle fünf Sekunden nachfragen, ob schon ein Standort verbunden ist;
    // der erste gefundene wird dann als Quelle gewählt.
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once per entry into composition and is not restarted on
        // recomposition. The endless loop ends only when the effect is cancelled as the screen
        // leaves composition.
        while (true) {
            // An empty site list selects nothing. CancellationException is rethrown so that
            // cancelling the effect stops the loop instead of counting as an ordinary error.
            try { app.refreshSites().firstOrNull()?.let { app.selectSource(it.tenant) } }
            catch (e: kotlinx.coroutines.CancellationException) { throw e }
            catch (_: Exception) { /* Fehler: beim nächsten Durchlauf erneut versuchen */ }
            // delay is also a cancellation point, so leaving the screen ends the wait at once.
            kotlinx.coroutines.delay(5_000)
        }
    }
    // The effect is keyed on kopiert, so it restarts each time the flag changes. A change to true
    // waits 1600 ms and then resets the flag. The reset to false restarts the effect, which then
    // does nothing.
    LaunchedEffect(kopiert) { if (kopiert) { kotlinx.coroutines.delay(1600); kopiert = false } }

    // Takes the first word of the trimmed account name: "  Alex B " becomes "Alex B", then "Alex".
    // A name without a space is kept whole, and a blank name gives "", which selects the plain
    // greeting below.
    val vorname = app.konto.name.trim().substringBefore(' ')

    Kulisse {
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 22.dp)
        ) {
            // 22sp, smaller than the 26sp default used on the welcome screen.
            Wordmark(22)
            Spacer(Modifier.height(30.dp))
            Text(
                if (vorname.isNotEmpty()) "Willkommen, $vorname" else "Willkommen",
                color = ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold,
                fontFamily = Kopf, letterSpacing = (-0.8).sp
            )
            Text("Drei Schritte bis zum ersten Server.", color = leise, fontSize = 15.sp)

            Spacer(Modifier.height(18.dp))

            Schritt(1, "Agent starten") {
                Text(
                    "Auf deinem Server – per Point-and-Click als Webmin-Modul oder als Shell-Befehl.",
                    color = leise, fontSize = 13.sp, lineHeight = 17.sp
                )
                Spacer(Modifier.height(10.dp))
                // Any write the step makes to the shared copied flag triggers the reset effect
                // above.
                ConnectScreenCommandStep(clip, ctx, kopiertWert)
            }

            Schritt(2, "Link öffnen") {
                ConnectScreenHint(app)
                Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // No progress value is passed, so the indicator spins indefinitely. It is not
                    // tied to the polling loop's state.
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp, color = orange
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Sobald der Agent verbunden ist, geht’s weiter.", color = leise, fontSize = 12.sp)
                }
            }

            Schritt(3, "Fertig") {
                Text(
                    "Beim nächsten Start lädt ProxDash deine Dienste, Server und Standorte von selbst.",
                    color = leise, fontSize = 13.sp, lineHeight = 17.sp
                )
            }

            Spacer(Modifier.height(10.dp))

            // align works here because this TextButton is a direct child of the ColumnScope
            // content.
            TextButton(onClick = onLogout, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Anderes Konto verwenden", color = leise, fontSize = 12.sp)
            }
        }
    }
}
