// Stand-in for the agent ("proxdash-agent") on each site's server, reached through the account cloud. It pairs a
// phone by the code it shows (request MAC checked, response MAC sent), runs jobs on its machine (restart a service,
// install updates, reboot only with a valid signature of a paired phone; upgrade state and service logs without),
// and opens consoles: checks the signed request, answers with its own ephemeral key and a signature over the
// transcript, derives the SecureChannel by ECDH and runs a tiny line shell behind it.
package org.synonia.proxdash.stubs

import java.security.MessageDigest
import java.security.Signature
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.synonia.proxdash.JobResult
import org.synonia.proxdash.Protocol
import org.synonia.proxdash.SecureChannel

/** Ein gekoppeltes Gerät: sein öffentlicher Schlüssel (DER) und Name. */
class Geraet(val pub: ByteArray, val name: String, val seit: Long = jetzt())

class Agent(private val site: Standort) {
    private val identitaet = Protocol.newEphemeral()    // bleibt, solange der Agent lebt
    val pub: ByteArray get() = identitaet.public.encoded
    @Volatile var version = "0.6.0"
    /** Der Code, den "proxdash-agent geraete neu" zeigt; nach einer Kopplung gilt ein neuer. */
    @Volatile var code = neuerCode(16); private set
    val geraete = ConcurrentHashMap<String, Geraet>()   // Geräte-Id -> Gerät

    fun unterschreibe(b: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").apply { initSign(identitaet.private); update(b) }.sign()

    @Synchronized fun koppeln(req: JsonObject): JsonObject {
        val pub = b64d(req.text("pub")); val nonce = b64d(req.text("nonce"))
        val name = req.text("name").orEmpty()
        val key = Protocol.codeKey(code)
        if (!MessageDigest.isEqual(b64d(req.text("mac")), Protocol.pairRequestMac(key, site.tenant, pub, name, nonce)))
            return buildJsonObject { put("fertig", true); put("ok", false); put("fehler", "Der Code passt nicht – am Server einen neuen erzeugen") }
        geraete[Protocol.deviceId(pub)] = Geraet(pub, name)
        code = neuerCode(16)
        return buildJsonObject {
            put("fertig", true); put("ok", true); put("agent_pub", b64(this@Agent.pub))
            put("mac", b64(Protocol.pairResponseMac(key, site.tenant, this@Agent.pub, pub, nonce)))
        }
    }

    /** Warum eine signierte Anfrage abgelehnt wird; null = sie gilt. */
    fun grund(req: JsonObject, zweck: String, params: List<ByteArray>): String? {
        val g = geraete[req.text("geraet")] ?: return "Dieses Gerät ist an diesem Server nicht gekoppelt"
        val ts = req.zahl("ts") ?: return "Zeitstempel fehlt"
        if (abs(System.currentTimeMillis() - ts) > 300_000) return "Die Anfrage ist abgelaufen – stimmt die Uhr?"
        val sig = runCatching { b64d(req.text("sig")) }.getOrNull() ?: return "Unterschrift fehlt"
        return if (Protocol.verify(g.pub, Protocol.authMessage(site.tenant, zweck, params, ts), sig)) null else "Die Unterschrift ist ungültig"
    }

    fun auftrag(req: JsonObject): JsonObject {
        val k = site.knoten
        val dienst = req.text("dienst").orEmpty()
        fun signiert(zweck: String) = grund(req, zweck, listOf(Protocol.bytes(dienst)))?.let { JobResult(true, false, fehler = it) }
        fun fehlt() = JobResult(true, false, fehler = "Unit $dienst.service nicht gefunden")
        val r = when (val art = req.text("art")) {
            "neustart" -> signiert("restart") ?: k.einheit(dienst)?.let { k.dienstNeustart(it); JobResult(true, true, zustand = it.aktiv) } ?: fehlt()
            "pakete" -> signiert("upgrade") ?: if (k.upgradeStarten()) k.upgradeStand() else JobResult(true, false, fehler = "Eine Aktualisierung läuft bereits")
            "systemneustart" -> signiert("reboot") ?: k.neustarten().let { JobResult(true, true, "Der Server startet neu", zustand = "neustart") }
            "pakete_stand" -> k.upgradeStand()
            "protokoll" -> k.einheit(dienst)?.let { e ->
                JobResult(true, true, synchronized(k) { e.journal.takeLast(req.zahl("zeilen")?.toInt() ?: 100) }.joinToString("\n"))
            } ?: fehlt()
            else -> JobResult(true, false, fehler = "Unbekannter Auftrag: $art")
        }
        return J.encodeToJsonElement(JobResult.serializer(), r).jsonObject
    }
}

/** Eine Konsole zu einem Gast, wie Cloud und Agent sie führen. */
class Konsole(val sid: String, private val site: Standort, private val req: JsonObject) {
    @Volatile var zustand = "wartet"; private set
    @Volatile var geschlossen = false; private set
    var spalten = req.zahl("spalten")?.toInt() ?: 80; private set
    var zeilen = req.zahl("zeilen")?.toInt() ?: 24; private set
    /** Die Zeilen, die die Shell ausgeführt hat. */
    val befehle = mutableListOf<String>()
    private var fehler = ""; private var eph = ""; private var sig = ""
    private val rahmen = mutableListOf<String>()          // versiegelte Ausgabe des Agenten, Base64
    private var kanal: SecureChannel? = null
    private val zeile = StringBuilder()
    private var esc = false
    private val ab = System.currentTimeMillis() + WEG_MS
    private val gast = site.knoten.gast(req.zahl("vmid")?.toInt() ?: -1)?.takeIf { it.type == req.text("art") }
    private val prompt get() = "root@${gast?.name}:~# "

    /** Der Agent nimmt die Anfrage an, sobald sie ihn erreicht hat. */
    @Synchronized private fun annehmen() {
        if (zustand != "wartet" || !site.online || System.currentTimeMillis() < ab) return
        val art = req.text("art").orEmpty(); val vmid = req.zahl("vmid")
        val ephApp = runCatching { b64d(req.text("eph")) }.getOrDefault(ByteArray(0))
        val grund = site.agent.grund(req, "console", listOf(Protocol.bytes(art), Protocol.bytes("$vmid"), ephApp))
            ?: if (gast == null) "Gast $art/$vmid gibt es hier nicht" else if (gast.status != "running") "${gast.name} läuft nicht" else null
        if (grund != null) { fehler = grund; zustand = "fehler"; return }
        val eigen = Protocol.newEphemeral()
        val transkript = Protocol.transcript(site.tenant, sid, ephApp, eigen.public.encoded)
        val k = Protocol.hkdf(Protocol.ecdh(eigen.private, ephApp), Protocol.sha256(transkript), Protocol.bytes("proxdash-konsole-v1 keys"), 64)
        kanal = SecureChannel(k.copyOfRange(32, 64), k.copyOfRange(0, 32))   // Richtungen umgekehrt zur App
        eph = b64(eigen.public.encoded)
        sig = b64(site.agent.unterschreibe(transkript))
        zustand = "offen"
        schreibe("Verbunden mit ${gast!!.name} ($art $vmid) auf ${site.knoten.name}\r\n$prompt")
    }

    private fun schreibe(text: String) { rahmen += b64(kanal!!.seal(Protocol.DATA, text.toByteArray())) }

    @Synchronized private fun stand(seit: Int) = buildJsonObject {
        put("zustand", zustand); put("fehler", fehler); put("eph", eph); put("sig", sig); put("seit", rahmen.size)
        putJsonArray("daten") { rahmen.drop(seit).forEach { add(it) } }
    }

    /** Lange Abfrage: bis sich der Zustand ändert oder neue Ausgabe da ist, höchstens 2 s. */
    fun abfrage(seit: Int, zustandBisher: String): JsonObject = halte {
        synchronized(this) { annehmen(); if (zustand != zustandBisher || rahmen.size > seit) stand(seit) else null }
    } ?: stand(seit)

    @Synchronized fun eingabe(rahmen: ByteArray) {
        val k = kanal
        if (zustand != "offen" || k == null) throw Fehler(409, "Die Sitzung ist nicht offen")
        val (art, daten) = try { k.open(rahmen) } catch (e: Exception) { throw Fehler(400, "Rahmen ungültig: ${e.message}") }
        if (art == Protocol.RESIZE) {
            daten.decodeToString().split(':').let { spalten = it[0].toInt(); zeilen = it[1].toInt() }
            return
        }
        val aus = StringBuilder()
        for (c in daten.decodeToString()) {
            when {
                esc -> if (c.isLetter() || c == '~') esc = false
                c == '\u001b' -> esc = true
                c == '\r' || c == '\n' -> { aus.append("\r\n"); ausfuehren(zeile.toString().trim(), aus); zeile.clear() }
                c == '\u007f' || c == '\b' -> if (zeile.isNotEmpty()) { zeile.setLength(zeile.length - 1); aus.append("\b \b") }
                c == '\u0003' -> { zeile.clear(); aus.append("^C\r\n").append(prompt) }
                c >= ' ' -> { zeile.append(c); aus.append(c) }
            }
            if (zustand == "zu") break
        }
        if (aus.isNotEmpty()) schreibe(aus.toString())
    }

    /** Die kleine Shell: echo, hostname, stty size, exit. */
    private fun ausfuehren(befehl: String, aus: StringBuilder) {
        val wort = befehl.substringBefore(' ')
        if (befehl.isNotEmpty()) befehle += befehl
        when (wort) {
            "" -> {}
            "echo" -> aus.append(befehl.substringAfter(' ', "")).append("\r\n")
            "hostname" -> aus.append(gast?.name).append("\r\n")
            "stty" -> if (befehl == "stty size") aus.append("$zeilen $spalten\r\n")
            "exit", "logout" -> { aus.append("logout\r\n"); zustand = "zu"; return }
            else -> aus.append("-bash: $wort: command not found\r\n")
        }
        aus.append(prompt)
    }

    @Synchronized fun schliessen() { zustand = "zu"; geschlossen = true; kanal = null }
}
