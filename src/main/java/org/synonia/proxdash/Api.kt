/*
 * Routes each dashboard query either to an account client or to a local backend over HTTP. When
 * `cloud` is set, reads go through it and the two mutating calls, action and backupRun, throw a
 * 403 ApiException via ro(). When it is null, `raw` sends an authenticated GET or empty-JSON POST
 * to baseUrl, and the body is decoded with the lenient `json` instance. DeviceAuth holds the token
 * and base URL, and `raw` calls its lost() when the session ends. Some views exist on only one
 * side and return empty defaults otherwise.
 */
package org.synonia.proxdash

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Api(private val auth: DeviceAuth) {
    var baseUrl: String
        get() = auth.baseUrl
        set(v) {
            // The URL lives only in DeviceAuth, so raw always builds requests from its current
            // value.
            auth.setBaseUrl(v)
        }
    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    /**
     * With redirects off, a 3xx reply is not followed: it fails isSuccessful and becomes an
     * ApiException, and the bearer header goes to no other host.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(70, TimeUnit.SECONDS)
        .followRedirects(false).followSslRedirects(false)
        .build()

    /**
     * Volatile, so a client assigned on one thread is seen by raw's IO threads; readOnly and every
     * routing decision read it.
     */
    @Volatile
    var cloud: CloudClient? = null
    val readOnly: Boolean get() = cloud != null
    private fun ro(): Nothing = throw ApiException(403, "Über das Konto wird nur gelesen – Aktionen gibt es nur mit eigenem Backend im Heimnetz")

    /** Raw request with bearer + 401 handling. Runs off the main thread. */
    suspend fun raw(path: String, post: Boolean = false): String = withContext(Dispatchers.IO) {
        // A missing token on a paired device is reported through lost() before SessionExpired, so
        // both paths end the session the same way.
        val token = auth.getToken() ?: run {
            if (auth.isPaired()) auth.lost()
            throw SessionExpired()
        }
        val req = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Authorization", "Bearer $token")
            .apply {
                // Only POST gets a body, the literal "{}"; otherwise the builder's default GET is
                // used.
                if (post) {
                    post("{}".toRequestBody("application/json".toMediaType()))
                }
            }
            .build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            when {
                // 401 is tested before isSuccessful, otherwise it would surface as a plain
                // ApiException without calling lost().
                resp.code == 401 -> { auth.lost(); throw SessionExpired() }
                !resp.isSuccessful -> throw ApiException(resp.code, "HTTP ${resp.code}: ${body.take(200)}")
                else -> body
            }
        }
    }

    suspend fun me(): Me = cloud?.let { Me("konto", it.label) }
        ?: json.decodeFromString<Me>(raw("/v1/me"))

    /**
     * Without an account client (cloud == null) the local backend is asked instead. The same
     * applies to the other `cloud?.… ?:` calls.
     */
    suspend fun overview(): Overview = cloud?.overview()
        ?: json.decodeFromString<Overview>(raw("/v1/overview"))

    suspend fun guests(): List<Guest> = cloud?.guests()
        ?: json.decodeFromString(raw("/v1/guests"))

    suspend fun action(g: Guest, action: String): ActionResult {
        if (cloud != null) ro()
        return json.decodeFromString(raw("/v1/guests/${g.type}/${g.vmid}/$action", post = true))
    }

    /** Recent tasks, at most 40. */
    suspend fun tasks(): List<Task> = cloud?.tasks()
        ?: json.decodeFromString(raw("/v1/tasks?limit=40"))

    /** Full log of one task. */
    suspend fun taskLog(upid: String): TaskLog {
        if (cloud != null) return TaskLog(listOf("Task-Logs gibt es nur mit eigenem Backend im Heimnetz."))
        // The upid goes into a query string, so characters such as ':' are percent-encoded, e.g.
        // to %3A.
        val enc = URLEncoder.encode(upid, "UTF-8")
        return json.decodeFromString(raw("/v1/tasks/log?upid=$enc"))
    }

    suspend fun backup(): BackupStatus = cloud?.let { c ->
        val p = c.pbs()
        // With no groups newest is 0, giving "keine Daten" and letzter_ok null rather than false.
        val newest = p.groups.maxOfOrNull { it.last } ?: 0L
        // Example: with 5 groups, stale 1 and unverified 1 give issues 2, so state is "2 von 5
        // Sicherungen sind auffällig" and letzter_ok is false.
        val (stale, unverified) = backupProblems(p.groups)
        val issues = stale + unverified
        BackupStatus(
            job = "PBS",
            gaeste = p.groups.size,
            storage = p.datastores.firstOrNull()?.store,
            state = when {
                newest == 0L -> "keine Daten"
                issues == 0 -> "letztes Backup ${fmtTime(newest)}"
                issues == 1 -> "Eine von ${p.groups.size} Sicherungen ist auffällig"
                else -> "$issues von ${p.groups.size} Sicherungen sind auffällig"
            },
            letzter_ok = if (newest != 0L) issues == 0 else null,
        )
    } ?: json.decodeFromString(raw("/v1/backup"))

    /** Trigger a backup job. */
    suspend fun backupRun(): BackupRun {
        if (cloud != null) ro()
        return json.decodeFromString(raw("/v1/backup/run", post = true))
    }

    suspend fun pbs(): PbsStatus = cloud?.pbs()
        ?: json.decodeFromString(raw("/v1/pbs"))

    /**
     * The account side has no power data, so an empty Power() is returned instead of a request.
     */
    suspend fun power(): Power = if (cloud != null) Power()
        else json.decodeFromString(raw("/v1/power"))

    suspend fun sensors(): Sensors = cloud?.sensors()
        ?: json.decodeFromString(raw("/v1/sensors"))

    suspend fun traffic(): Traffic = if (cloud != null) Traffic()
        else json.decodeFromString(raw("/v1/traffic"))

    suspend fun charts(): List<ChartInfo> = cloud?.getCharts()
        ?: json.decodeFromString(raw("/v1/charts"))

    /**
     * The range name is mapped to seconds for the account client, and an unknown name falls back
     * to 21600 s (6 h). The local backend gets the name unchanged.
     */
    suspend fun chart(id: String, range: String): ChartData = cloud?.history(
        id, RANGE_SECONDS[range] ?: 21600L
    ) ?: json.decodeFromString(raw("/v1/charts/$id?range=$range"))

    /** Alarme gibt es nur über das Konto; ohne Konto bleibt die Liste leer. */
    suspend fun alerts(): List<CloudAlert> =
        cloud?.alerts() ?: emptyList()

    // Nur über das Konto verfügbar; ohne Konto null bzw. leer.
    suspend fun dienste(): Dienste? = cloud?.dienste()
    suspend fun pakete(): Pakete? = cloud?.pakete()
    suspend fun netz(): Netz? = cloud?.netz()
    suspend fun container(): List<Behaelter> = cloud?.container() ?: emptyList()

}
