package org.synonia.proxdash

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Gemeinsame Basis der Datenquellen: ein geteilter Datensatz-Puffer mit Alter,
 * damit alle Darstellungen auf denselben Stand zugreifen, statt jede für sich
 * neu zu laden.
 */
abstract class CloudClient {
    /** Anzeigename für die Überschrift. */
    abstract val label: String

    /** Art der Umgebung, z.B. "vps". */
    abstract val art: String

    /**
     * Unknown keys from the agent are ignored, and nulls or unknown enum values fall back to field
     * defaults instead of failing decoding.
     */
    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /**
     * The map is replaced as a whole, never mutated, so readers see one consistent state.
     */
    @Volatile private var cache: Map<String, String> = emptyMap()
    @Volatile private var cacheAt: Long = 0
    @Volatile var agentLastSeen: Long? = null
    @Volatile var agentVersion: String? = null

    /** Wahr, wenn sich der Agent seit mehr als 180 Sekunden nicht gemeldet hat. */
    val stale: Boolean
        get() {
            val last = agentLastSeen ?: return false
            // agentLastSeen is in epoch seconds, so milliseconds are divided by 1000. Example:
            // last seen 1000, now 1181 gives 181 > 180, which is stale. Without any report it is
            // never stale.
            return (System.currentTimeMillis() / 1000 - last) > 180
        }

    /** Lädt alle Datensätze, nach Art geordnet. */
    protected abstract fun load(): Map<String, String>

    /** Der gemeinsame Puffer. Höchstens alle 8 Sekunden wird neu geladen;
     *  mit [force] oder leerem Puffer immer. */
    suspend fun snapshots(force: Boolean = false): Map<String, String> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // An empty buffer always reloads, so an agent that has delivered nothing is queried on
        // every call instead of every 8 seconds.
        if (force || now - cacheAt >= 8_000 || cache.isEmpty()) {
            cache = load()
            // The timestamp is taken after load(), so a slow load does not eat into the 8-second
            // window.
            cacheAt = System.currentTimeMillis()
        }
        cache
    }

    /**
     * Only overview() uses this. A missing record fails with 404, while the snapOr getters fall
     * back to their default. Malformed JSON throws in both.
     */
    private suspend inline fun <reified T> snap(kind: String): T =
        json.decodeFromString(snapshots()[kind] ?: throw ApiException(404, "Der Agent hat noch keine Daten geliefert ($kind)"))

    private suspend inline fun <reified T> snapOr(kind: String, default: T): T =
        snapshots()[kind]?.let { json.decodeFromString(it) } ?: default

    suspend fun overview(): Overview = snap("overview")
    suspend fun guests(): List<Guest> = snapOr("guests", emptyList())
    suspend fun tasks(): List<Task> = snapOr("tasks", emptyList())
    suspend fun pbs(): PbsStatus = snapOr("pbs", PbsStatus())
    suspend fun sensors(): Sensors = snapOr("sensors", Sensors())
    suspend fun alerts(): List<CloudAlert> = snapOr("alerts", emptyList())
    suspend fun meta(): CloudMeta = snapOr("meta", CloudMeta(label = label, art = art))

    // Optionale Datensätze — null, wenn der Agent sie nicht liefert
    suspend fun dienste(): Dienste? = snapshots()["dienste"]?.let { json.decodeFromString(it) }
    suspend fun pakete(): Pakete? = snapshots()["pakete"]?.let { json.decodeFromString(it) }
    suspend fun netz(): Netz? = snapshots()["netz"]?.let { json.decodeFromString(it) }
    suspend fun container(): List<Behaelter> = snapOr("container", emptyList())

    /** Die Zeitreihen einer Tafel für die letzten [rangeSec] Sekunden. */
    suspend fun history(id: String, rangeSec: Long): ChartData = withContext(Dispatchers.IO) {
        fun rows(): List<JsonObject> {
            val since = System.currentTimeMillis() / 1000 - rangeSec
            return loadHistory(since)
        }

        fun series(rows: List<JsonObject>, key: String, name: String): ChartSeries =
            ChartSeries(name, rows.mapNotNull { row ->
                val v = row[key]?.jsonPrimitive?.doubleOrNull
                val t = row["t"]?.jsonPrimitive?.doubleOrNull
                // Each point is [t, v]. Rows missing either value are dropped, not zero-filled.
                if (v != null && t != null) listOf(t, v) else null
            })

        val r = rows()
        // An unknown id yields its own id as title and no series.
        val (title, unit, reihen) = when (id) {
            "cpu" -> Triple("CPU und Arbeitsspeicher", "%", listOf(series(r, "cpu", "CPU"), series(r, "mem", "RAM")))
            "pbs" -> Triple("Backup-Datastore belegt", "B", listOf(series(r, "pbs_used", "belegt")))
            "disk" -> Triple("Systemplatte", "%", listOf(series(r, "disk_pct", "belegt")))
            "load" -> Triple("Last", "", listOf(series(r, "load", "1 min")))
            "cpu_temp" -> Triple("CPU-Temperatur", "°C", listOf(series(r, "cpu_temp", "CPU")))
            "running" -> Triple(if (art == "vps") "Laufende Container" else "Laufende Gäste", "", listOf(series(r, "running", "laufen")))
            else -> Triple(id, "", emptyList())
        }
        ChartData(id, title, unit, "", reihen)
    }

    /** Welche Tafeln es für diese Umgebung gibt. */
    fun getCharts(): List<ChartInfo> = listOfNotNull(
        ChartInfo("cpu", "CPU und Arbeitsspeicher", "%"),
        ChartInfo("load", "Last", ""),
        if (art == "vps") ChartInfo("disk", "Systemplatte", "%") else null,
        ChartInfo("running", if (art == "vps") "Laufende Container" else "Laufende Gäste", ""),
        ChartInfo("cpu_temp", "CPU-Temperatur", "°C"),
        if (art != "vps") ChartInfo("pbs", "Backup-Datastore belegt", "B") else null,
    )

    /** Die Verlaufszeilen seit [since] (Sekunden seit Epoche). */
    protected abstract fun loadHistory(since: Long): List<JsonObject>
}
