// Stand-in for the servers the app reaches over the network, all on this machine (127.0.0.1, ephemeral ports,
// HTTPS with a self-signed certificate made at first start): the account cloud with one agent per site
// (ServerKonto.kt, ServerAgent.kt), the user's home backend (ServerHeim.kt) and the update server
// (ServerUpdate.kt). They answer from their own state (ServerKnoten.kt) and the request; nothing is canned.
package org.synonia.proxdash.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Provider
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.synonia.proxdash.Protocol

/**
 * Die drei Server. Vor dem Start der App [trustOnDevice] rufen (start() tut es auch), dann die Adressen in die
 * Einstellungen der App schreiben: "konto_base" = [cloudBase], DeviceAuth-Basis = [homeBase], "update_base" = [updateBase].
 */
class StandInServer {
    val konto = KontoStandIn()
    val heim = HeimStandIn()
    val update = UpdateStandIn()

    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
    private val server = listOf<(Anfrage) -> Antwort>(konto::antworte, heim::antworte, update::antworte).map { dienst ->
        HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(Zertifikat.kontext)
            executor = pool
            createContext("/") { bediene(it, dienst) }
        }
    }
    val cloudBase = "https://127.0.0.1:${server[0].address.port}"
    val homeBase = "https://127.0.0.1:${server[1].address.port}"
    val updateBase = "https://127.0.0.1:${server[2].address.port}"

    fun start(): StandInServer { trustOnDevice(); server.forEach { it.start() }; return this }
    fun stop() { server.forEach { it.stop(0) }; pool.shutdownNow() }

    companion object {
        /** Macht das Zertifikat der Stand-ins für die OkHttp-Clients (und SSLContext.getDefault, HttpsURLConnection) dieser JVM
         *  vertrauenswürdig. Vor dem Bau der Clients rufen (z. B. in @BeforeClass): ein schon gebauter Client behält sein Vertrauen. */
        @JvmStatic fun trustOnDevice() = Zertifikat.vertrauen()
    }
}

// ── Zertifikat ───────────────────────────────────────────────────────────────

private object Zertifikat {
    const val PASS = "stand-in"
    private const val DATEI = "proxdash.standin.keystore"

    /** Ein Schlüsselpaar je JVM (die Datei steht in einer System-Property), so gilt es in jeder Robolectric-Sandbox. */
    val store: KeyStore by lazy {
        val pfad = synchronized(System.getProperties()) {
            System.getProperty(DATEI) ?: File.createTempFile("proxdash-stand-in", ".p12").let { f ->
                f.delete(); f.deleteOnExit()
                val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
                    "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "localhost", "-dname", "CN=localhost",
                    "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "30", "-keystore", f.path,
                    "-storetype", "PKCS12", "-storepass", PASS).redirectErrorStream(true).start()
                val aus = p.inputStream.readBytes().decodeToString()
                check(p.waitFor() == 0) { "keytool: $aus" }
                f.path.also { System.setProperty(DATEI, it) }
            }
        }
        KeyStore.getInstance("PKCS12").apply { File(pfad).inputStream().use { load(it, PASS.toCharArray()) } }
    }

    /** Robolectric setzt Conscrypt an die erste Stelle; SunJSSE als Server verträgt das nicht, also Conscrypt, wo es da ist. */
    val kontext: SSLContext by lazy {
        val km = KeyManagerFactory.getInstance("SunX509").apply { init(store, PASS.toCharArray()) }.keyManagers
        val conscrypt = runCatching { Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance() as Provider }.getOrNull()
        (if (conscrypt != null) SSLContext.getInstance("TLS", conscrypt) else SSLContext.getInstance("TLS"))
            .apply { init(km, null, null); createSSLEngine() }
    }

    /** Vertrauensspeicher = die CAs des JDK + dieses Zertifikat, als javax.net.ssl.trustStore (liest jede TrustManagerFactory). */
    @Synchronized fun vertrauen() {
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
        if (cacerts.exists()) KeyStore.getInstance(KeyStore.getDefaultType()).apply { cacerts.inputStream().use { load(it, null) } }
            .let { jdk -> jdk.aliases().toList().forEach { trust.setCertificateEntry(it, jdk.getCertificate(it)) } }
        trust.setCertificateEntry("proxdash-stand-in", store.getCertificate("localhost"))
        val f = File.createTempFile("proxdash-trust", ".p12").apply { deleteOnExit() }
        f.outputStream().use { trust.store(it, PASS.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", f.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        val ctx = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        SSLContext.setDefault(ctx)
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
        // Conscrypt merkt sich seinen Standard-TrustManager beim ersten Gebrauch: neu aufbauen lassen.
        runCatching {
            Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField("defaultX509TrustManager")
                .apply { isAccessible = true }.set(null, null)
        }
    }
}

// ── HTTP ─────────────────────────────────────────────────────────────────────

/** Eine Anfrage, wie die Stand-ins sie lesen: Pfad in Stücken, Query, Text, Bearer. */
class Anfrage(val methode: String, val pfad: List<String>, val query: Map<String, String>, val text: String, val bearer: String?) {
    val json: JsonObject by lazy { runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { JsonObject(emptyMap()) } }
    fun str(k: String) = json.text(k)
    /** Passt Methode und Pfad; "*" passt auf jedes Stück. */
    fun ist(m: String, vararg p: String) = methode == m && pfad.size == p.size && p.indices.all { p[it] == "*" || p[it] == pfad[it] }
}

class Antwort(val code: Int, val daten: ByteArray = ByteArray(0), val typ: String = "application/json", val ort: String? = null)

/** Ein abgelehnter Aufruf: wird zu HTTP [code] mit {"detail": …}. */
class Fehler(val code: Int, text: String) : Exception(text)

internal val J = Json { encodeDefaults = true }
internal val rnd = SecureRandom()
internal const val WEG_MS = 150L   // Laufzeit Cloud -> Agent

internal fun JsonObject.text(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.zahl(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
internal fun ok(text: String) = Antwort(200, text.toByteArray())
internal fun ok(o: JsonObject) = ok(o.toString())
internal fun <T> ok(s: KSerializer<T>, v: T) = ok(J.encodeToString(s, v))
internal fun leer() = ok("{}")
internal fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
internal fun b64d(s: String?): ByteArray =
    try { Base64.getDecoder().decode(s.orEmpty()) } catch (e: IllegalArgumentException) { throw Fehler(400, "Kein gültiges Base64") }
internal fun zufall(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }
internal fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
/** Ein Code aus dem Alphabet der Kopplung, in Vierergruppen (z. B. "GEFS-WLZT"). */
internal fun neuerCode(n: Int) = String(CharArray(n) { Protocol.ALPHABET[rnd.nextInt(Protocol.ALPHABET.length)] }).chunked(4).joinToString("-")

/** Hält eine Antwort bis zu [ms] zurück, bis [bereit] etwas liefert (lange Abfrage); sonst null. */
internal fun <T : Any> halte(ms: Long = 2000, bereit: () -> T?): T? {
    val ende = System.currentTimeMillis() + ms
    while (true) {
        bereit()?.let { return it }
        if (System.currentTimeMillis() >= ende) return null
        Thread.sleep(25)
    }
}

private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

private fun bediene(ex: HttpExchange, dienst: (Anfrage) -> Antwort) { try {
    val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
    val a = Anfrage(ex.requestMethod, ex.requestURI.rawPath.trim('/').split('/').map(::dec), query,
        ex.requestBody.readBytes().decodeToString(),
        ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim())
    val r = try { dienst(a) } catch (e: Fehler) {
        Antwort(e.code, buildJsonObject { put("detail", e.message) }.toString().toByteArray())
    } catch (e: Exception) {
        Antwort(500, buildJsonObject { put("detail", e.toString()) }.toString().toByteArray())
    }
    ex.responseHeaders.add("Content-Type", r.typ)
    r.ort?.let { ex.responseHeaders.add("Location", it) }
    ex.sendResponseHeaders(r.code, if (r.daten.isEmpty()) -1 else r.daten.size.toLong())
    if (r.daten.isNotEmpty()) ex.responseBody.write(r.daten)
} finally { ex.close() } }
