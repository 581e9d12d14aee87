// Stand-in for the user's own backend in the home network (DeviceAuth + Api.raw, HTTPS only): pairing by the
// code it shows, sign-in by challenge and the paired key's signature, bearer tokens that expire, and the Proxmox
// host behind it (ServerKnoten.kt): guests whose state the actions change, tasks and their logs, the backup job,
// backup server, power, sensors, traffic and charts. It also takes the app's crash reports (POST /v1/crash).
package org.synonia.proxdash.stubs

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.synonia.proxdash.ActionResult
import org.synonia.proxdash.BackupRun
import org.synonia.proxdash.BackupStatus
import org.synonia.proxdash.ChallengeResult
import org.synonia.proxdash.ChartData
import org.synonia.proxdash.ChartInfo
import org.synonia.proxdash.ChartSeries
import org.synonia.proxdash.Guest
import org.synonia.proxdash.Me
import org.synonia.proxdash.Overview
import org.synonia.proxdash.PairResult
import org.synonia.proxdash.PbsStatus
import org.synonia.proxdash.Power
import org.synonia.proxdash.Protocol
import org.synonia.proxdash.Sensors
import org.synonia.proxdash.Task
import org.synonia.proxdash.TaskLog
import org.synonia.proxdash.Traffic
import org.synonia.proxdash.VerifyResult

class HeimStandIn {
    val knoten = Knoten("pve1", "pve")
    @Volatile var user = "anna@pam"
    @Volatile var name = "Anna Beispiel"
    @Volatile var email = "anna@example.org"
    /** Der Kopplungscode, den das Backend gerade zeigt; nach einer Kopplung gilt ein neuer. */
    @Volatile var code = neuerCode(8); private set
    /** Gültigkeit eines Tokens in Sekunden. */
    private val tokenDauer = 3600L
    val geraete = ConcurrentHashMap<String, Geraet>()                  // device_id -> Gerät
    val crashReports = CopyOnWriteArrayList<String>()
    private val nonces = ConcurrentHashMap<String, Pair<String, Long>>() // Nonce -> (device_id, gültig bis)
    private val tokens = ConcurrentHashMap<String, Long>()              // Token -> gültig bis

    /** Schalter für Tests: alle Tokens laufen sofort ab. */
    fun expireTokens() { tokens.replaceAll { _, _ -> 0L } }

    private val tafeln = listOf(
        ChartInfo("cpu", "CPU und Arbeitsspeicher", "%"), ChartInfo("load", "Last", ""), ChartInfo("running", "Laufende Gäste", ""),
        ChartInfo("cpu_temp", "CPU-Temperatur", "°C"), ChartInfo("pbs", "Backup-Datastore belegt", "B"), ChartInfo("power", "Leistung", "W"),
    )
    private val reihen = mapOf(
        "cpu" to listOf("cpu" to "CPU", "mem" to "RAM"), "load" to listOf("load" to "1 min"), "running" to listOf("running" to "laufen"),
        "cpu_temp" to listOf("cpu_temp" to "CPU"), "pbs" to listOf("pbs_used" to "belegt"), "power" to listOf("watt" to "Leistung"),
    )
    private val bereiche = mapOf("1h" to 3600L, "6h" to 21600L, "24h" to 86400L, "7d" to 604800L, "30d" to 2592000L)

    fun antworte(a: Anfrage): Antwort {
        when {
            a.ist("POST", "v1", "pair") -> return koppeln(a)
            a.ist("POST", "v1", "auth", "challenge") -> {
                val id = a.str("device_id").orEmpty()
                if (!geraete.containsKey(id)) throw Fehler(404, "Dieses Gerät ist nicht gekoppelt")
                val nonce = hex(zufall(24))
                nonces[nonce] = id to jetzt() + 120
                return ok(ChallengeResult.serializer(), ChallengeResult(true, nonce))
            }
            a.ist("POST", "v1", "auth", "verify") -> return pruefen(a)
            a.ist("POST", "v1", "crash") -> { crashReports += a.text; return leer() }
        }
        val bis = a.bearer?.let { tokens[it] } ?: throw Fehler(401, "Nicht angemeldet")
        if (bis <= jetzt()) throw Fehler(401, "Die Sitzung ist abgelaufen")
        val t = jetzt()
        val p = a.pfad
        return when {
            a.ist("GET", "v1", "me") -> ok(Me.serializer(), Me(user, name, email))
            a.ist("GET", "v1", "overview") -> ok(Overview.serializer(), knoten.overview(t))
            a.ist("GET", "v1", "guests") -> ok(ListSerializer(Guest.serializer()), knoten.guests(t))
            a.ist("POST", "v1", "guests", "*", "*", "*") -> {
                val auf = knoten.aktion(p[2], p[3].toIntOrNull() ?: throw Fehler(400, "vmid ist keine Zahl"), p[4])
                ok(ActionResult.serializer(), ActionResult(true, auf.upid))
            }
            a.ist("GET", "v1", "tasks") ->
                ok(ListSerializer(Task.serializer()), knoten.tasks().take(a.query["limit"]?.toIntOrNull() ?: 50))
            a.ist("GET", "v1", "tasks", "log") -> {
                val auf = knoten.aufgabe(a.query["upid"].orEmpty()) ?: throw Fehler(404, "Unbekannte Aufgabe")
                ok(TaskLog.serializer(), TaskLog(synchronized(knoten) { auf.log.toList() }))
            }
            a.ist("GET", "v1", "backup") -> ok(BackupStatus.serializer(), knoten.sicherungStand())
            a.ist("POST", "v1", "backup", "run") -> ok(BackupRun.serializer(), knoten.sicherungStarten())
            a.ist("GET", "v1", "pbs") -> ok(PbsStatus.serializer(), knoten.pbs())
            a.ist("GET", "v1", "power") -> ok(Power.serializer(), knoten.power(t))
            a.ist("GET", "v1", "sensors") -> ok(Sensors.serializer(), knoten.sensors(t))
            a.ist("GET", "v1", "traffic") -> ok(Traffic.serializer(), Traffic(knoten.netz(t).schnittstellen))
            a.ist("GET", "v1", "charts") -> ok(ListSerializer(ChartInfo.serializer()), tafeln)
            a.ist("GET", "v1", "charts", "*") -> {
                val info = tafeln.find { it.id == p[2] } ?: throw Fehler(404, "Unbekannte Tafel ${p[2]}")
                val range = a.query["range"] ?: "6h"
                val sek = bereiche[range] ?: throw Fehler(400, "Unbekannter Bereich $range")
                val zeilen = knoten.verlauf(t - sek, t)
                ok(ChartData.serializer(), ChartData(info.id, info.title, info.unit, range,
                    reihen.getValue(info.id).map { (k, label) -> ChartSeries(label, punkte(zeilen, k)) }))
            }
            else -> throw Fehler(404, "Unbekannter Pfad /${p.joinToString("/")}")
        }
    }

    private fun punkte(zeilen: List<JsonObject>, k: String) = zeilen.mapNotNull { z ->
        val v = z[k]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
        listOf(z.getValue("t").jsonPrimitive.doubleOrNull ?: 0.0, v)
    }

    private fun koppeln(a: Anfrage): Antwort {
        val eingabe = a.str("code").orEmpty().uppercase().filter { it.isLetterOrDigit() }
        synchronized(this) {
            if (eingabe != code.replace("-", "")) throw Fehler(403, "Der Kopplungscode stimmt nicht")
            val pub = b64d(a.str("pubkey"))
            runCatching { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(pub)) }
                .getOrElse { throw Fehler(400, "Der öffentliche Schlüssel ist kein EC-Schlüssel") }
            geraete[a.str("device_id") ?: throw Fehler(400, "device_id fehlt")] = Geraet(pub, a.str("name").orEmpty())
            code = neuerCode(8)
        }
        return ok(PairResult.serializer(), PairResult(true, user))
    }

    /** Die Nonce gilt einmal, zwei Minuten, für ihr Gerät; die Signatur muss zu dessen Schlüssel passen. */
    private fun pruefen(a: Anfrage): Antwort {
        val nonce = a.str("nonce").orEmpty()
        val (id, bis) = nonces.remove(nonce) ?: throw Fehler(401, "Unbekannte oder verbrauchte Challenge")
        if (id != a.str("device_id") || bis < jetzt()) throw Fehler(401, "Die Challenge ist abgelaufen")
        val g = geraete[id] ?: throw Fehler(401, "Dieses Gerät ist nicht gekoppelt")
        if (!Protocol.verify(g.pub, nonce.toByteArray(), b64d(a.str("signature")))) throw Fehler(401, "Die Unterschrift ist ungültig")
        val token = hex(zufall(32))
        val exp = jetzt() + tokenDauer
        tokens[token] = exp
        return ok(VerifyResult.serializer(), VerifyResult(true, token, exp, user))
    }
}
