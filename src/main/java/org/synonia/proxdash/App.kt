package org.synonia.proxdash

import android.app.Application
import androidx.work.Configuration
import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * App-weiter Zustand: EIN Client gilt fuer die aktuelle Quelle (Cloud-Kachel
 * oder lokal). Ziele kommen aus dem Konto (sites).
 */
class App : Application(), Configuration.Provider {
    lateinit var auth: DeviceAuth
    lateinit var api: Api
    lateinit var konto: Konto
    lateinit var deviceKey: DeviceKey

    val terminal = mutableStateOf<TerminalTarget?>(null)

    /** "local" | "" | Tenant-ID. */
    val source = mutableStateOf("")
    val sites = mutableStateOf<List<KontoSite>>(emptyList())

    /** Konto angemeldet? */
    val signedIn = mutableStateOf(false)
    /** Demo-Modus. */
    val demo = mutableStateOf(false)

    /** Das Konto. */
    val me = mutableStateOf<KontoMe?>(null)
    /** Das Konto-Bild als ImageBitmap (null = kein Bild). */
    val avatar = mutableStateOf<ImageBitmap?>(null)

    /** Anmeldung laeuft gerade. */
    val loginBusy = mutableStateOf(false)
    /** Fehler des letzten Anmeldeversuchs. */
    val loginError = mutableStateOf<String?>(null)

    /** Das Geraet wird gerade gekoppelt. */
    val pairing = mutableStateOf(false)

    /** App zusaetzlich gesperrt. */
    val locked = mutableStateOf(false)

    /** Wann die App zuletzt in den Hintergrund ging (0 = nie). */
    var stoppedAt = 0L

    /** Die App-Sperre wurde schon initialisiert (einmal pro Prozess). */
    var lockInit = false

    /** Die Einsteiger-Tour wurde in dieser Sitzung schon gezeigt. */
    var introShown = false

    /** Der Startschritt lief schon (einmal pro Prozess). */
    var startErledigt = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** WorkManager startet bei Bedarf mit dieser Einstellung (AlertWorker, Update-Pruefung). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * Die Anmeldung mit [cb] abschliessen, Sites laden und auf das Startziel
     * schalten. Demo wird dabei beendet.
     */
    fun finishLogin(cb: AuthCallback) {
        // Repeated taps while a login runs are ignored; the finally block clears the flag again on
        // success, error or cancellation.
        if (loginBusy.value) return
        loginBusy.value = true
        loginError.value = null
        scope.launch {
            try {
                konto.finish(cb)
                demo.value = false
                // A failed site fetch must not fail the login: with an empty list startziel()
                // yields "" and the user stays signed in.
                val sites = try {
                    refreshSites()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
                selectSource(startziel(sites))
                // Signed in only once the sites are here, so the Connect screen does not pick one meanwhile.
                signedIn.value = true
                Push.onSignedIn(this@App)
            } catch (e: CancellationException) {
                throw e
            } catch (_: FremdeRueckkehr) {
            } catch (e: Exception) {
                // Some exceptions carry no message, so toString() keeps the shown error non-null.
                loginError.value = e.message ?: e.toString()
            } finally {
                loginBusy.value = false
            }
        }
    }

    /** Konto-Abmeldung + lokaler Zustaende-Aufraeumschritt. */
    fun logoutKonto() {
        scope.launch {
            // Push abmelden, dann das Konto abmelden; Fehler werden ignoriert.
            try {
                Push.disable(this@App)
                Push.setEnabled(this@App, true)
            } catch (_: Exception) {}
            try { konto.logout() } catch (_: Exception) {}
            signedIn.value = false
            sites.value = emptyList()
            me.value = null
            avatar.value = null
            // After logout a paired device falls back to the local source; otherwise no source is
            // selected.
            selectSource(if (auth.isPaired()) "local" else "")
        }
    }

    /**
     * Das Konto nachladen und das Bild — nur wenn sich der Pfad geaendert hat
     * oder die Datei fehlt, sonst nimmt der lokale Cache.
     */
    suspend fun refreshMe() {
        val m = konto.me()
        me.value = m
        val file = File(filesDir, "kontobild")
        val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
        if (m.bild.isEmpty()) {
            avatar.value = null
            file.delete()
            return
        }
        // The image is downloaded again only when the stored path differs from m.bild or the
        // cached file is gone. If picture() returns null, the previous avatar stays.
        if (prefs.getString("kontobild", "") != m.bild || !file.exists()) {
            val bytes = konto.picture() ?: return
            file.writeBytes(bytes)
            // The path is saved only after the bytes are written, so a failed write is retried on
            // the next call.
            prefs.edit().putString("kontobild", m.bild).apply()
        }
        avatar.value = try {
            BitmapFactory.decodeFile(file.path)?.asImageBitmap()
        } catch (_: Exception) {
            null
        }
    }

    /** Eine Marke optimistisch schalten und im Konto nachziehen. */
    fun setMark(name: String, on: Boolean) {
        if (demo.value) return
        // Local state changes first. If me is null nothing changes locally, and a failed request
        // keeps the local change.
        me.value = me.value?.let { m ->
            val g = m.gesehen.orEmpty()
            // distinct() prevents a duplicate entry when the same mark is set twice.
            m.copy(gesehen = if (on) (g + name).distinct() else g - name)
        }
        scope.launch {
            try {
                if (on) konto.markSeen(name) else konto.unmark(name)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
        }
    }

    /** Die Tour als gesehen markieren (nicht im Demo-Modus). */
    fun markTourSeen() = setMark("app", true)

    /**
     * Startziel nach dem Anmelden/Start: gibt es genau EIN Ziel und ist kein
     * Geraet gekoppelt, nimm es; sonst "".
     */
    fun startziel(l: List<KontoSite> = sites.value): String =
        if (l.size == 1 && !auth.isPaired()) l.first().tenant else ""

    /** Demo-Modus starten: Demo-Ziele, Cloud-Kachel. */
    fun startDemo() {
        demo.value = true
        sites.value = Demo.sites
        selectSource("")
    }

    /** Demo beenden: zurueck auf die echten Ziele. */
    fun endDemo() {
        demo.value = false
        sites.value = if (konto.isSignedIn()) konto.cachedSites() else emptyList()
        selectSource(
            when {
                auth.isPaired() && !konto.isSignedIn() -> "local"
                else -> startziel()
            },
        )
    }

    fun selectSource(id: String) {
        // An id that matches no site leaves no cloud client. Only "local" survives as a non-empty
        // source; any other id becomes "".
        val site = sites.value.find { it.tenant == id }
        api.cloud = when {
            site == null -> null
            demo.value -> DemoClient(site.tenant)
            else -> KontoClient(konto, site)
        }
        // The terminal target belongs to the previous source and is cleared on every switch.
        terminal.value = null
        source.value = when {
            site != null -> id
            id == "local" -> "local"
            else -> ""
        }
        konto.setSelected(source.value)
    }

    /**
     * Sites frisch holen und den Cloud-Client erneuern, wenn sich Art oder
     * Label des gewaehlten Ziels geaendert haben.
     */
    suspend fun refreshSites(): List<KontoSite> {
        if (demo.value) {
            val demoSites = Demo.sites
            sites.value = demoSites
            return demoSites
        }
        val list = konto.sites()
        sites.value = list
        // Die geloeschte Quelle abraeumen → sofort das Startziel.
        if (source.value.isNotEmpty() && source.value != "local" && list.none { s -> s.tenant == source.value }) {
            selectSource(startziel(list))
        }
        val kept = list.find { it.tenant == source.value }
        val cl = api.cloud
        // The existing client is kept unless the site's art or label changed.
        if (kept != null && cl is KontoClient && cl.site.let { it.art != kept.art || it.label != kept.label }) {
            api.cloud = KontoClient(konto, kept)
        }
        return list
    }

    override fun onCreate() {
        super.onCreate()
        Push.firebase(this)
        // Crash-Fänger früh installieren.
        CrashReporter.install(this)
        Look.load(this)
        auth = DeviceAuth(this)
        // Einen noch liegenden Absturzbericht NUR auf einem bereits gekoppelten
        // Geraet senden.
        try {
            // auth must be created above, because sending depends on the pairing state.
            if (auth.isPaired()) CrashReporter.sendPending(this)
        } catch (_: Exception) {}
        api = Api(auth)
        konto = Konto(this)
        deviceKey = DeviceKey(this)

        // Errors while restoring state are swallowed so the updater setup below still runs.
        try {
            // Gespeicherter Zustand sofort da, ohne Netz. Mit lokaler Kopplung,
            // aber ohne angemeldetes Konto ist "local" die Quelle.
            signedIn.value = konto.isSignedIn()
            sites.value = konto.cachedSites()
            selectSource(
                when {
                    auth.isPaired() && !konto.isSignedIn() -> "local"
                    else -> startziel()
                },
            )
            // Verlorene Sitzung → abgemeldet, Ziele geleert.
            konto.lostListeners.add {
                // In demo mode a lost session changes nothing.
                if (!demo.value) {
                    signedIn.value = false
                    sites.value = emptyList()
                    // Ein gewaehlter lokaler Modus bleibt.
                    if (source.value != "local") selectSource(if (auth.isPaired()) "local" else "")
                }
            }
        } catch (_: Exception) {
        }

        // Auto-Update: Kanal, Installations-Bericht und der Pruefauftrag.
        try {
            Updater.ensureChannel(this)
            Updater.notifyIfUpdated(this)
            Updater.schedule(this)
        } catch (_: Exception) {
        }
    }
}
