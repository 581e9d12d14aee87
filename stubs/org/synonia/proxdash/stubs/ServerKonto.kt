// Stand-in for the account cloud ("Konto"): browser sign-in (302 to proxdash://auth), one-time codes exchanged
// for bearer tokens, the account (me, picture, seen marks), its sites with per-site AES-256 keys, snapshots
// sealed per site with AES-GCM as the site's agent would send them, history points, push endpoints and logout.
// Pairing, jobs and consoles it relays to the site's agent (ServerAgent.kt), which answers after a short way.
package org.synonia.proxdash.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.synonia.proxdash.Behaelter
import org.synonia.proxdash.CloudAlert
import org.synonia.proxdash.CloudMeta
import org.synonia.proxdash.Dienste
import org.synonia.proxdash.Guest
import org.synonia.proxdash.KontoMe
import org.synonia.proxdash.KontoSite
import org.synonia.proxdash.Netz
import org.synonia.proxdash.Overview
import org.synonia.proxdash.Pakete
import org.synonia.proxdash.PushAlert
import org.synonia.proxdash.PbsStatus
import org.synonia.proxdash.Sensors
import org.synonia.proxdash.SiteMeta
import org.synonia.proxdash.Task

/** Ein Standort des Kontos: der Rechner, sein Agent und sein Schlüssel. */
class Standort(val tenant: String, @Volatile var label: String, val art: String, val gastVon: String? = null) {
    val schluessel = zufall(32)
    val knoten = Knoten(if (art == "pve") "pve-$tenant" else tenant, art)
    val agent = Agent(this)
    private var zuletzt = jetzt()
    val online get() = knoten.laeuft()

    /** Zeitpunkt der letzten Meldung des Agenten (jetzt, solange er verbunden ist). */
    @Synchronized fun kontakt(): Long { if (online) zuletzt = jetzt(); return zuletzt }

    private fun features() = (if (art == "pve") listOf("pbs", "sensors", "konsole") else listOf("wachliste", "container"))
        .plus(listOf("fernzugriff", "zweitfaktor")).associateWith { JsonPrimitive(true) }

    fun alsSite(): KontoSite {
        val t = kontakt()
        return KontoSite(tenant, label, online, t, agent.version, SiteMeta(art, features()),
            knoten.overview(t), knoten.alerts(t), gastVon)
    }

    /** Die Momentaufnahmen, wie der Agent sie zuletzt geschickt hat: Art -> Klartext-JSON. */
    fun aufnahmen(t: Long): Map<String, String> {
        fun <T> j(s: KSerializer<T>, v: T) = J.encodeToString(s, v)
        val k = knoten
        val m = linkedMapOf(
            "overview" to j(Overview.serializer(), k.overview(t)),
            "sensors" to j(Sensors.serializer(), k.sensors(t)),
            "alerts" to j(ListSerializer(CloudAlert.serializer()), k.alerts(t)),
            "meta" to j(CloudMeta.serializer(), CloudMeta(label, agent.version, art, t)),
            "dienste" to j(Dienste.serializer(), k.dienste()),
            "pakete" to j(Pakete.serializer(), k.paketStand()),
            "netz" to j(Netz.serializer(), k.netz(t)),
        )
        if (art == "pve") {
            m["guests"] = j(ListSerializer(Guest.serializer()), k.guests(t))
            m["tasks"] = j(ListSerializer(Task.serializer()), k.tasks())
            m["pbs"] = j(PbsStatus.serializer(), k.pbs())
        } else m["container"] = j(ListSerializer(Behaelter.serializer()), k.container())
        return m
    }

    /** CloudCrypto-Format: 12-Byte-Nonce || AES-GCM-Geheimtext || Tag, Base64. */
    fun versiegeln(klartext: String): String {
        val nonce = zufall(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(schluessel, "AES"), GCMParameterSpec(128, nonce))
        return b64(nonce + c.doFinal(klartext.toByteArray()))
    }
}

class KontoStandIn {
    @Volatile var email = "anna@example.org"
    @Volatile var name = "Anna Beispiel"
    val seit = jetzt() - 400 * 86400L
    val gesehen: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Das Kontobild (PNG); null = keines. */
    @Volatile var bild: ByteArray? = bildMalen()
    @Volatile var einladungen = 1
    /** Schalter für Tests: nicht null = die Anmeldung wird mit diesem Text abgelehnt. */
    @Volatile var refuseLogin: String? = null
    val standorte = CopyOnWriteArrayList<Standort>()
    private val codes = HashMap<String, Pair<String, Long>>()      // Code -> (state, ausgegeben ms)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val push = ConcurrentHashMap<String, String>()          // Token -> Endpunkt
    private val anliegen = ConcurrentHashMap<String, Anliegen>()
    val konsolen = ConcurrentHashMap<String, Konsole>()
    private var bekannt = false

    init {
        addSite("homelab", "Homelab Keller", "pve")
        addSite("web01", "web01 Frankfurt", "vps")
    }

    val pushEndpoints: List<String> get() = push.values.toList()
    fun addSite(tenant: String, label: String, art: String, gastVon: String? = null) =
        Standort(tenant, label, art, gastVon).also { standorte += it }
    fun removeSite(tenant: String) { standorte.removeIf { it.tenant == tenant } }
    fun site(tenant: String) = standorte.find { it.tenant == tenant } ?: throw Fehler(404, "Standort $tenant gibt es nicht")
    /** Die Push-Nachricht, die die Cloud zu den Meldungen eines Standorts an die Endpunkte schickt. */
    fun pushNachricht(tenant: String): ByteArray {
        val s = site(tenant)
        val alerts = s.knoten.alerts(s.kontakt())
        val sev = listOf("crit", "warn").firstOrNull { st -> alerts.any { it.sev == st } } ?: "info"
        return J.encodeToString(PushAlert.serializer(), PushAlert(1, "alert", jetzt(), s.label, sev, "", alerts)).toByteArray()
    }

    /** Schalter für Tests: alle Sitzungen verwerfen (die App bekommt 401). */
    fun revokeTokens() { tokens.clear() }

    /** Ein Auftrag an den Agenten; er wird erledigt, sobald der Agent läuft und der Weg zurückgelegt ist. */
    private class Anliegen(val site: Standort, val arbeit: () -> JsonObject) {
        val ab = System.currentTimeMillis() + WEG_MS
        var ergebnis: JsonObject? = null
        @Synchronized fun abholen(): JsonObject? {
            if (ergebnis == null && site.online && System.currentTimeMillis() >= ab) ergebnis = arbeit()
            return ergebnis
        }
    }

    private fun weiter(site: Standort, arbeit: () -> JsonObject): Antwort {
        val id = hex(zufall(12))
        anliegen[id] = Anliegen(site, arbeit)
        return ok(buildJsonObject { put("id", id) })
    }

    private fun abholen(id: String): Antwort {
        val a = anliegen[id] ?: throw Fehler(404, "Unbekannter Vorgang")
        return ok(halte { a.abholen() } ?: buildJsonObject { put("fertig", false) })
    }

    private fun konsole(sid: String) = konsolen[sid]?.takeUnless { it.geschlossen } ?: throw Fehler(404, "Unbekannte Sitzung")

    fun antworte(a: Anfrage): Antwort {
        if (a.ist("GET", "v1", "web", "login")) return anmelden(a)
        if (a.ist("POST", "v1", "web", "login", "token")) return einloesen(a)
        if (a.bearer == null || a.bearer !in tokens) throw Fehler(401, "Nicht angemeldet")
        val p = a.pfad
        return when {
            a.ist("GET", "v1", "web", "me") -> ok(KontoMe.serializer(), KontoMe(email, name, seit, gesehen.sorted(),
                bild?.let { "/v1/web/me/bild?v=" + hex(MessageDigest.getInstance("SHA-256").digest(it)).take(12) } ?: "", einladungen))
            a.ist("GET", "v1", "web", "me", "bild") -> bild?.let { Antwort(200, it, "image/png") } ?: throw Fehler(404, "Kein Bild")
            a.ist("POST", "v1", "web", "me", "gesehen") -> { gesehen += a.str("name") ?: throw Fehler(400, "name fehlt"); leer() }
            a.ist("DELETE", "v1", "web", "me", "gesehen", "*") -> { gesehen -= p[5]; leer() }
            a.ist("GET", "v1", "web", "sites") -> ok(buildJsonObject {
                putJsonArray("standorte") { standorte.forEach { add(J.encodeToJsonElement(KontoSite.serializer(), it.alsSite())) } }
            })
            a.ist("GET", "v1", "web", "schluessel") -> ok(buildJsonObject {
                putJsonObject("schluessel") { standorte.forEach { put(it.tenant, b64(it.schluessel)) } }
            })
            a.ist("GET", "v1", "web", "sites", "*", "snapshots") -> site(p[3]).let { s ->
                val t = s.kontakt()
                ok(buildJsonObject { putJsonObject("snapshots") {
                    s.aufnahmen(t).forEach { (art, text) -> putJsonObject(art) { put("ts", t); put("data", s.versiegeln(text)) } }
                } })
            }
            a.ist("GET", "v1", "web", "sites", "*", "verlauf") -> site(p[3]).let { s ->
                val bis = s.kontakt()
                val stunden = a.query["stunden"]?.toLongOrNull()?.coerceIn(1, 24 * 90) ?: 6
                ok(buildJsonObject { putJsonArray("punkte") { s.knoten.verlauf(bis - stunden * 3600, bis).forEach { add(it) } } })
            }
            a.ist("POST", "v1", "web", "sites", "*", "geraet") -> site(p[3]).let { s -> weiter(s) { s.agent.koppeln(a.json) } }
            a.ist("GET", "v1", "web", "geraet", "*") -> abholen(p[3])
            a.ist("POST", "v1", "web", "sites", "*", "auftrag") -> site(p[3]).let { s -> weiter(s) { s.agent.auftrag(a.json) } }
            a.ist("GET", "v1", "web", "auftrag", "*") -> abholen(p[3])
            a.ist("POST", "v1", "web", "sites", "*", "console") -> {
                val sid = hex(zufall(12))
                konsolen[sid] = Konsole(sid, site(p[3]), a.json)
                ok(buildJsonObject { put("sid", sid) })
            }
            a.ist("GET", "v1", "web", "console", "*") ->
                ok(konsole(p[3]).abfrage(a.query["seit"]?.toIntOrNull() ?: 0, a.query["zustand"].orEmpty()))
            a.ist("POST", "v1", "web", "console", "*", "input") -> { konsole(p[3]).eingabe(b64d(a.str("daten"))); leer() }
            a.ist("DELETE", "v1", "web", "console", "*") -> { konsole(p[3]).schliessen(); leer() }
            a.ist("POST", "v1", "web", "push") -> { push[a.bearer] = a.str("endpoint") ?: throw Fehler(400, "endpoint fehlt"); leer() }
            a.ist("DELETE", "v1", "web", "push") -> { push.remove(a.bearer); leer() }
            a.ist("POST", "v1", "web", "logout") -> { tokens -= a.bearer; push.remove(a.bearer); leer() }
            else -> throw Fehler(404, "Unbekannter Pfad /${p.joinToString("/")}")
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    /** Der Browser landet hier; die Cloud leitet mit einem frischen Code zur App zurück. */
    private fun anmelden(a: Anfrage): Antwort {
        val state = a.query["state"] ?: throw Fehler(400, "state fehlt")
        val ziel = refuseLogin?.let { "proxdash://auth?error=${enc(it)}&state=${enc(state)}" } ?: run {
            val code = hex(zufall(16))
            synchronized(codes) { codes[code] = state to System.currentTimeMillis() }
            "proxdash://auth?code=$code&state=${enc(state)}"
        }
        return Antwort(302, typ = "text/plain", ort = ziel)
    }

    /** Ein Code gilt einmal, fünf Minuten lang und nur mit seinem state. */
    private fun einloesen(a: Anfrage): Antwort {
        val (state, zeit) = synchronized(codes) { codes.remove(a.str("code").orEmpty()) }
            ?: throw Fehler(400, "Der Anmeldecode ist ungültig oder schon verbraucht")
        if (state != a.str("state") || System.currentTimeMillis() - zeit > 300_000) throw Fehler(400, "Der Anmeldecode passt nicht")
        val token = hex(zufall(32))
        tokens += token
        val neu = synchronized(this) { !bekannt.also { bekannt = true } }
        return ok(buildJsonObject { put("ok", true); put("neu", neu); put("email", email); put("name", name); put("token", token) })
    }

    /** Ein einfaches Bild: Kreis auf Orange. */
    private fun bildMalen(): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64)
            img.setRGB(x, y, if ((x - 32) * (x - 32) + (y - 26) * (y - 26) < 144 || (x - 32) * (x - 32) + (y - 70) * (y - 70) < 900) 0xFFFFFF else 0xF2661F)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
