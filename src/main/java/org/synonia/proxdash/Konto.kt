/*
 * Client for the customer account in the cloud, sending JSON over OkHttp. Login is done in two
 * steps: loginUri stores a random state and builds the browser address, and finish checks the
 * returning state and exchanges the code for a bearer token. The token and profile are kept in the
 * store opened by Tresor.oeffnen. Every signed-in call goes through anfrage and then call, which
 * attaches the token. Errors go to fail, where a 401 wipes the session and notifies lostListeners.
 * Site keys are fetched on demand, kept only in memory, and used by snapshots to decrypt each
 * site's data through CloudCrypto.open.
 */
package org.synonia.proxdash

import android.content.Context
import android.net.Uri
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Das Kunden-Konto in der Cloud: Anmeldung über den Browser, Standorte, verschlüsselte
 * Momentaufnahmen je Standort. Die Sitzung liegt im Tresor "konto".
 */
class Konto(private val ctx: Context) {
    /**
     * The store is opened lazily, on first use instead of at construction.
     */
    private val prefs by lazy { Tresor.oeffnen(ctx, "konto") }
    /**
     * Unknown fields are ignored, and coerceInputValues lets nulls or unknown enum values fall
     * back to the declared defaults instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    // Lange Abfragen: der Server hält Antworten bis etwa 2 s zurück.
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /** Schlüssel der Standorte (Mandant -> Base64-AES-Schlüssel), nur im Speicher. */
    @Volatile private var keys: Map<String, String> = emptyMap()

    /** Wird gerufen, wenn der Server die Sitzung verworfen hat (401). */
    val lostListeners: MutableList<() -> Unit> = mutableListOf()

    /**
     * The base address is read from the "settings" preferences on every call, so a changed
     * konto_base applies to the next request. Trailing slashes are trimmed so that paths starting
     * with '/' join cleanly.
     */
    private val base: String
        get() = (ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("konto_base", null) ?: "https://vendor.example").trimEnd('/')

    /**
     * Only the presence of a non-empty token is checked here. Whether the server still accepts it
     * shows up only on the next request.
     */
    fun isSignedIn(): Boolean = !prefs.getString("token", null).isNullOrEmpty()

    val name: String get() = prefs.getString("name", null).orEmpty()
    val email: String get() = prefs.getString("email", null).orEmpty()

    // ── Anmeldung ───────────────────────────────────────────────────────────

    /** Adresse für den Browser; merkt sich den Zustand, den die Rückkehr tragen muss. */
    fun loginUri(): Uri {
        // 16 random bytes become 32 hex characters. The state is stored before the browser opens
        // so finish can compare it, and a second call overwrites it, so only the latest login
        // address can complete.
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val state = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("state", state).apply()
        return Uri.parse("$base/v1/web/login?app=1&state=$state")
    }

    /** Schließt die Anmeldung mit der Rückkehr aus dem Browser ab. */
    suspend fun finish(cb: AuthCallback): Unit = withContext(Dispatchers.IO) {
        // An error reported by the browser return is raised with its own text before any state
        // check.
        if (cb.error != null) throw IllegalStateException(cb.error)
        val saved = prefs.getString("state", null)
        // A return with a missing or mismatched state is rejected, and nothing is stored.
        if (saved == null || cb.state != saved) throw FremdeRueckkehr()
        // JsonPrimitive quotes and escapes both values, so any characters in the code cannot break
        // the JSON.
        val body = """{"code":${JsonPrimitive(cb.code.orEmpty())},"state":${JsonPrimitive(saved)}}"""
        // The token exchange is sent without a token. Because fail then gets signedIn = false, a
        // 401 here becomes an ApiException and does not count as a lost session.
        val res = json.decodeFromString(OidcResult.serializer(), call("POST", "/v1/web/login/token", body, null))
        if (!res.ok || res.token.isEmpty()) throw IllegalStateException("Anmeldung abgelehnt")
        // The key map is cleared so that keys from an earlier account are not reused.
        keys = emptyMap()
        // The state is removed, so the same browser return cannot finish a second time.
        prefs.edit().putString("token", res.token).putString("email", res.email)
            .putString("name", res.name).remove("state").apply()
    }

    /** Meldet am Server ab; lokal ist die Sitzung danach in jedem Fall weg. */
    suspend fun logout() {
        // Because clear runs in finally, the local session is removed even when the server call
        // throws. The exception still reaches the caller.
        try { request("POST", "/v1/web/logout") } finally { clear() }
    }

    private fun clear() {
        keys = emptyMap()
        prefs.edit().remove("token").remove("email").remove("name").remove("sites").apply()
    }

    // ── Konto ───────────────────────────────────────────────────────────────

    suspend fun me(): KontoMe = json.decodeFromString(KontoMe.serializer(), request("GET", "/v1/web/me"))

    /** Das Konto-Bild; null, wenn es keines gibt. */
    suspend fun picture(): ByteArray? = withContext(Dispatchers.IO) {
        // Without a token the call fails with SessionExpired before any network access.
        val token = prefs.getString("token", null) ?: throw SessionExpired()
        val req = Request.Builder().url("$base/v1/web/me/bild").header("Authorization", "Bearer $token").build()
        // A 404 means there is no picture and yields null. Any other failure goes through fail,
        // where a 401 ends the session.
        http.newCall(req).execute().use { r ->
            if (r.code == 404) return@use null
            if (!r.isSuccessful) fail(r.code, r.body?.string().orEmpty())
            r.body?.bytes()
        }
    }

    /**
     * The name is JSON-escaped through JsonPrimitive.
     */
    suspend fun markSeen(name: String) { request("POST", "/v1/web/me/gesehen", """{"name":${JsonPrimitive(name)}}""") }

    /**
     * The name is URL-encoded, so it stays a single path segment.
     */
    suspend fun unmark(name: String) { request("DELETE", "/v1/web/me/gesehen/${Uri.encode(name)}") }

    // ── Standorte ───────────────────────────────────────────────────────────

    suspend fun sites(): List<KontoSite> = withContext(Dispatchers.IO) {
        // The raw objects are cached exactly as received, so cachedSites can decode them offline
        // with the same KontoSite serializer.
        val raw = json.decodeFromString(SitesResponse.serializer(), request("GET", "/v1/web/sites")).standorte
        prefs.edit().putString("sites", json.encodeToString(ListSerializer(JsonObject.serializer()), raw)).apply()
        raw.map { json.decodeFromJsonElement(KontoSite.serializer(), it) }
    }

    /** Die zuletzt geladenen Standorte, ohne Netz. */
    fun cachedSites(): List<KontoSite> {
        // When nothing has been cached yet, the result is an empty list.
        val s = prefs.getString("sites", null) ?: return emptyList()
        return json.decodeFromString(ListSerializer(KontoSite.serializer()), s)
    }

    fun setSelected(id: String) { prefs.edit().putString("selected", id).apply() }

    /** Art -> (Zeitpunkt, entschlüsseltes JSON) der Momentaufnahmen eines Standorts. Blockiert. */
    fun snapshots(tenant: String): Map<String, Pair<Long, String>> {
        // On a missing key, all keys are reloaded once and the map is replaced. A site that still
        // has no key raises 403. This uses the blocking path, so it must run off the main thread.
        val key = keys[tenant] ?: run {
            keys = json.decodeFromString(KeysResponse.serializer(), anfrage("GET", "/v1/web/schluessel")).schluessel
            keys[tenant] ?: throw ApiException(403, "Für diesen Standort fehlt der Schlüssel")
        }
        val snaps = json.decodeFromString(SnapsResponse.serializer(), anfrage("GET", "/v1/web/sites/$tenant/snapshots")).snapshots
        // Snapshots without data are skipped. Each remaining snapshot is decrypted with the site
        // key and stored under its kind together with its timestamp.
        return snaps.mapNotNull { (kind, s) ->
            val blob = s.data?.jsonPrimitive?.content ?: return@mapNotNull null
            kind to (s.ts to CloudCrypto.open(key, blob))
        }.toMap()
    }

    /** Verlaufspunkte der letzten [hours] Stunden. Blockiert. */
    fun history(tenant: String, hours: Long): List<JsonObject> =
        json.decodeFromString(HistoryResponse.serializer(), anfrage("GET", "/v1/web/sites/$tenant/verlauf?stunden=$hours")).punkte

    // ── HTTP ────────────────────────────────────────────────────────────────

    /** Angemeldete Anfrage an die Cloud; liefert den Antworttext. Laeuft abseits des Hauptfadens. */
    suspend fun request(method: String, path: String, body: String? = null): String =
        withContext(Dispatchers.IO) { anfrage(method, path, body) }

    /**
     * The token is read fresh from the store on every call, and SessionExpired is thrown when it
     * is absent.
     */
    private fun anfrage(method: String, path: String, body: String? = null): String {
        val token = prefs.getString("token", null) ?: throw SessionExpired()
        return call(method, path, body, token)
    }

    private fun call(method: String, path: String, body: String?, token: String?): String {
        // A POST without a body sends "{}", because OkHttp refuses a POST with no body. Other
        // methods without a body send none.
        val rb = (body ?: if (method == "POST") "{}" else null)?.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(base + path).method(method, rb)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        // The body is read in full before the status check, so fail can parse the error text, and
        // use closes the response in every case.
        http.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) fail(r.code, text, token != null)
            return text
        }
    }

    /**
     * The return type is Nothing, so code after a call to fail never runs.
     */
    private fun fail(code: Int, text: String, signedIn: Boolean = true): Nothing {
        // Only a 401 on a request that carried a token ends the session.
        if (code == 401 && signedIn) { lost(); throw SessionExpired() }
        // The server's "detail" text is used when the body parses. Otherwise the message falls
        // back to the code, for example "HTTP 500".
        val detail = try { json.decodeFromString(Detail.serializer(), text).detail } catch (_: Exception) { null }
        throw ApiException(code, detail ?: "HTTP $code")
    }

    /**
     * The session is cleared first, so the listeners already see a signed-out state. Iterating
     * over a copy lets a listener remove itself while the others are being called.
     */
    private fun lost() {
        clear()
        lostListeners.toList().forEach { it() }
    }
}
