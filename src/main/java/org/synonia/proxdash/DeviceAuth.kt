/*
 * Binds this device to a server account with an elliptic-curve key pair held in the Android
 * Keystore, then trades signed server challenges for session tokens. pair must run first: it
 * replaces the key under ALIAS, posts the public key and marks the device paired. login then
 * fetches a nonce, signs it (behind a strong-biometric prompt when the key was created that way)
 * and stores the returned token and expiry. All state sits in the prefs store, and every network
 * call goes through post, which throws on any non-success status.
 */
package org.synonia.proxdash

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Gerätekopplung + Challenge-Response. Der private Schlüssel liegt im
 * Android Keystore (StrongBox wo vorhanden).
 */
class DeviceAuth(private val ctx: Context) {

    /**
     * Opened on first access, so constructing the object does no storage work.
     */
    private val prefs: SharedPreferences by lazy { Tresor.oeffnen(ctx, "devauth") }
    /**
     * Unknown fields in server replies are ignored instead of failing decoding.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * Redirects are not followed, so a 3xx reply reaches post as a non-success response and is
     * thrown as an error.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Created and saved on first read, then reused; unpair leaves it in place, so a re-paired
     * device keeps the same id.
     */
    val deviceId: String
        get() {
            prefs.getString("device_id", null)?.let { return it }
            val id = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", id).apply()
            return id
        }

    /**
     * Both the saved flag and the Keystore entry must exist; losing the key alone reports the
     * device as unpaired.
     */
    fun isPaired(): Boolean = prefs.getBoolean("paired", false) && keyExists()

    /** Gültiges Token oder null (abgelaufen → erneut anmelden). */
    fun getToken(): String? {
        val t = prefs.getString("token", null) ?: return null
        val exp = prefs.getLong("expires", 0)
        // expires is in epoch seconds, so the clock is divided by 1000; a missing value reads as 0
        // and the token counts as expired.
        return if (exp > System.currentTimeMillis() / 1000) t else null
    }

    val isLoggedIn: Boolean get() = getToken() != null

    val baseUrl: String
        get() = prefs.getString("base", null) ?: "https://dashboard.example"

    fun setBaseUrl(url: String) {
        val e = prefs.edit().putString("base", url)
        if (url.trimEnd('/') != baseUrl.trimEnd('/')) e.remove("token").remove("expires")
        e.apply()
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("api_base", url).apply()
    }

    /**
     * Any Keystore failure is treated as no key.
     */
    private fun keyExists(): Boolean = try {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        ks.containsAlias(ALIAS)
    } catch (_: Exception) { false }

    private fun biometricStrong(): Boolean =
        BiometricManager.from(ctx)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    // ── Keystore ────────────────────────────────────────────────────────────

    private fun createKey(): ByteArray {
        val gen = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
        val b = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        // Only when strong biometrics are usable is the key bound to user authentication;
        // otherwise it can sign without a prompt.
        if (biometricStrong()) {
            b.setUserAuthenticationRequired(true)
            if (Build.VERSION.SDK_INT >= 30) {  // API 30: Parametersatz
                // A timeout of 0 with BIOMETRIC_STRONG requires authentication for each signing
                // operation.
                b.setUserAuthenticationParameters(
                    0, KeyProperties.AUTH_BIOMETRIC_STRONG)
            } else {
                // A duration of -1 is the pre-30 way to require authentication for every use.
                @Suppress("DEPRECATION")
                b.setUserAuthenticationValidityDurationSeconds(-1)
            }
            b.setInvalidatedByBiometricEnrollment(true)
        }
        // StrongBox is tried first; if initialisation or generation throws, the flag is cleared
        // and the same spec is reused below.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                b.setIsStrongBoxBacked(true)
                gen.initialize(b.build())
                return gen.generateKeyPair().public.encoded
            } catch (_: Exception) { b.setIsStrongBoxBacked(false) }
        }
        gen.initialize(b.build())
        return gen.generateKeyPair().public.encoded
    }

    // ── Netzwerk ────────────────────────────────────────────────────────────

    internal fun post(path: String, body: Map<String, String>): String {
        // Values are JSON-escaped through the String serializer, but keys are inserted verbatim,
        // so callers must pass plain keys; for example, "a" to "x\"y" yields {"a":"x\"y"}.
        val payload = body.entries.joinToString(",", "{", "}") { (k, v) ->
            "\"$k\":${Json.encodeToString(String.serializer(), v)}"
        }
        val req = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .post(payload.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // Error bodies are decoded for a detail message; if that fails, the status code
                // becomes the message.
                val detail = try {
                    json.decodeFromString(ErrBody.serializer(), text).detail
                } catch (_: Exception) { null }
                throw IllegalStateException(detail ?: "HTTP ${r.code}")
            }
            return text
        }
    }

    // ── Kopplung & Anmeldung ────────────────────────────────────────────────

    /** Koppelt das Gerät mit einem Kopplungscode. */
    suspend fun pair(code: String, name: String) = withContext(Dispatchers.IO) {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Deleting first means createKey generates a fresh pair under the same alias, and a
        // previously registered key can no longer sign.
        if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
        val pubkey = Base64.encodeToString(createKey(), Base64.NO_WRAP)
        val body = post("/v1/pair", mapOf(
            "code" to code, "device_id" to deviceId, "name" to name, "pubkey" to pubkey))
        val res = json.decodeFromString(PairResult.serializer(), body)
        // The paired flag is only written after the server accepts, so a failed call leaves it
        // false while the new key remains.
        if (!res.ok) throw IllegalStateException("Kopplung fehlgeschlagen")
        prefs.edit().putBoolean("paired", true).putString("user", res.user).apply()
    }

    /** Challenge-Response mit Biometrie-Bestätigung → Sitzungstoken. */
    suspend fun login(activity: FragmentActivity) {
        val ch = withContext(Dispatchers.IO) {
            val body = post("/v1/auth/challenge", mapOf("device_id" to deviceId))
            json.decodeFromString(ChallengeResult.serializer(), body)
        }
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A missing entry means the device was never paired or was unpaired.
        val priv = (ks.getKey(ALIAS, null) as? PrivateKey)
            ?: throw IllegalStateException("Geräteschlüssel fehlt – bitte neu koppeln")
        val sig = java.security.Signature.getInstance("SHA256withECDSA").apply { initSign(priv) }

        // With an auth-bound key, only the Signature handed back through the prompt's CryptoObject
        // may sign, so the coroutine waits for the callback.
        val signed: java.security.Signature = if (biometricStrong()) {
            suspendCancellableCoroutine { cont ->
                val prompt = BiometricPrompt(
                    activity, ContextCompat.getMainExecutor(activity),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            val s = result.cryptoObject?.signature
                            if (s != null) cont.resume(s)
                            else cont.resumeWithException(IllegalStateException("Kein Signatur-Objekt"))
                        }
                        override fun onAuthenticationError(code: Int, msg: CharSequence) {
                            // The isActive check prevents a resume after the coroutine has already
                            // been completed or cancelled.
                            if (cont.isActive) cont.resumeWithException(
                                IllegalStateException("Biometrie: $msg"))
                        }
                    },
                )
                prompt.authenticate(
                    BiometricPrompt.PromptInfo.Builder()
                        .setTitle("ProxDash anmelden")
                        .setSubtitle("Mit Fingerabdruck oder Gesicht bestätigen")
                        .setNegativeButtonText("Abbrechen")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        .build(),
                    BiometricPrompt.CryptoObject(sig),
                )
            }
        } else {
            // A key created without biometric binding signs directly.
            sig  // ohne Biometrie-Bestätigung
        }

        val signature = withContext(Dispatchers.Default) {
            // The nonce is signed as UTF-8 bytes, the Kotlin default for toByteArray.
            signed.update(ch.nonce.toByteArray())
            Base64.encodeToString(signed.sign(), Base64.NO_WRAP)
        }
        val res = withContext(Dispatchers.IO) {
            val body = post("/v1/auth/verify", mapOf(
                "device_id" to deviceId, "nonce" to ch.nonce, "signature" to signature))
            json.decodeFromString(VerifyResult.serializer(), body)
        }
        // An empty token counts as rejection even when ok is true.
        if (!res.ok || res.token.isEmpty()) throw IllegalStateException("Anmeldung abgelehnt")
        prefs.edit()
            .putString("token", res.token)
            .putLong("expires", res.expires)
            .putString("user", res.user)
            .apply()
    }

    /**
     * Callers that need a token get SessionExpired instead of null.
     */
    fun freshToken(): String = getToken() ?: throw SessionExpired()

    fun logout() { prefs.edit().remove("token").remove("expires").apply() }

    /**
     * Clears the session and flag first, then the key; a Keystore error is ignored, so the device
     * still reads as unpaired.
     */
    fun unpair() {
        logout()
        prefs.edit().putBoolean("paired", false).apply()   // device_id bleibt
        try {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(ALIAS)
        } catch (_: Exception) {}
    }

    // ── Sitzungsverlust melden ──────────────────────────────────────────────
    val sessionLostListeners = mutableListOf<() -> Unit>()
    /**
     * Iterates over a copy, so a listener may add or remove listeners while it runs.
     */
    fun lost() { logout(); sessionLostListeners.toList().forEach { it() } }

    val userName: String? get() = prefs.getString("user", null)

    /**
     * One alias is shared by key creation, lookup and deletion, so only one device key exists at a
     * time.
     */
    companion object { const val ALIAS = "proxdash-device-key" }
}
