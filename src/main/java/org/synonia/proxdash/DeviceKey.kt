/*
 * Manages one EC signing key pair in the Android keystore, pairs it with a tenant's agent through
 * a code-based MAC exchange, and signs server messages after user confirmation. publicKey creates
 * the key on first use, optionally bound to strong biometrics, and records that choice in prefs.
 * pair and sign both depend on that key, and sign reads the recorded flag to pick the prompt type.
 * The stored agent key for each tenant, written only after a verified pairing answer, is what
 * makes paired return true.
 */
package org.synonia.proxdash

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

// Geräte-Identität: ein secp256r1-Schlüssel im Android-Keystore (StrongBox, wo vorhanden),
// bei starker Biometrie an Fingerabdruck/Gesicht gebunden. Damit signiert das Handy Aktionen
// für den Server (ECDSA).
class DeviceKey(private val ctx: Context) {
    // Öffentliche Schlüssel der gekoppelten Agenten (agent_<mandant>) und das Bindungs-Flag
    private val prefs by lazy { Tresor.oeffnen(ctx, "geraet") }
    /**
     * Unknown fields in server answers are ignored, so extra keys in Started or PairAnswer do not
     * fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A fresh keystore handle is loaded on each call; load(null) must run before the
     * AndroidKeyStore can be queried.
     */
    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    /**
     * Any keystore error is treated as if no key existed.
     */
    private fun exists(): Boolean = try { store().containsAlias(ALIAS) } catch (e: Exception) { false }
    /**
     * Both conditions must hold: the local key exists and an agent key was saved for this tenant.
     */
    fun paired(tenant: String): Boolean = exists() && prefs.getString("agent_$tenant", null) != null
    fun agentKey(tenant: String): ByteArray? = prefs.getString("agent_$tenant", null)?.let { Base64.decode(it, Base64.DEFAULT) }
    // Vergisst die Kopplung mit einem Mandanten nur lokal
    fun forget(tenant: String) { prefs.edit().remove("agent_$tenant").apply() }
    /**
     * Reading the id generates the key pair if none exists yet, because it goes through publicKey.
     */
    val id: String get() = Protocol.deviceId(publicKey())

    // Ist starke Biometrie eingerichtet? Nur dann wird der Schlüssel daran gebunden.
    private fun strongBiometrics(): Boolean =
        BiometricManager.from(ctx).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    // Erzeugt (falls nötig) das Schlüsselpaar und liefert den öffentlichen Schlüssel (DER).
    // Gebunden verlangt jede Nutzung Fingerabdruck/Gesicht und wird beim Biometrie-Wechsel entwertet.
    internal fun publicKey(): ByteArray {
        // Once a certificate exists the key is reused, so the binding decision is made only once,
        // at generation time.
        store().getCertificate(ALIAS)?.let { return it.publicKey.encoded }
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        val builder = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        // Binding depends on whether strong biometrics are enrolled at the moment the key is
        // created.
        val bound = strongBiometrics()
        if (bound) {
            builder.setUserAuthenticationRequired(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                // A timeout of 0 with AUTH_BIOMETRIC_STRONG requires a strong biometric for every
                // single use of the key.
                builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
            else @Suppress("DEPRECATION") builder.setUserAuthenticationValidityDurationSeconds(-1)
            // Enrolling a new biometric invalidates the key, which sign later sees as
            // KeyPermanentlyInvalidatedException.
            builder.setInvalidatedByBiometricEnrollment(true)
        }
        // The flag is persisted so sign can show a prompt matching how the key was created.
        prefs.edit().putBoolean("bound", bound).apply()
        // StrongBox, wo vorhanden; schlägt das fehl, ohne StrongBox erzeugen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and higher, StrongBox is tried first; any exception switches the builder
            // back to normal keystore storage.
            try { builder.setIsStrongBoxBacked(true); gen.initialize(builder.build()); return gen.generateKeyPair().public.encoded }
            catch (e: Exception) { builder.setIsStrongBoxBacked(false) }
        }
        // Reached below API 28 or after a failed StrongBox attempt.
        gen.initialize(builder.build()); return gen.generateKeyPair().public.encoded
    }
    /**
     * Clears all prefs, so the agent keys of every tenant and the bound flag are removed, and
     * paired then returns false for all tenants.
     */
    private fun reset() { try { store().deleteEntry(ALIAS) } catch (e: Exception) {}; prefs.edit().clear().apply() }

    // Koppelt dieses Gerät per Code mit dem Agenten des Mandanten: die Anfrage trägt eine MAC
    // über den Code-Schlüssel, die Antwort des Agenten wird ebenso geprüft.
    suspend fun pair(konto: Konto, tenant: String, code: String, name: String) = withContext(Dispatchers.IO) {
        // The length is checked on the cleaned code, so the raw input may contain extra characters
        // that cleanCode removes.
        if (Protocol.cleanCode(code).length != Protocol.CODE_LENGTH)
            throw IllegalStateException("Der Code hat 16 Zeichen")
        // Ensures the key pair exists before its public key is sent.
        val pub = publicKey()
        val key = Protocol.codeKey(code)
        // A fresh 16-byte nonce goes into both MACs, tying the agent's answer to this particular
        // request.
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // For example, "  " becomes "Handy", and a 50-character name is cut to 40.
        val nm = name.trim().take(40).ifEmpty { "Handy" }
        // The JSON is assembled by hand; each JsonPrimitive supplies correct quoting and escaping
        // for its value.
        val startBody = """{"pub":${JsonPrimitive(b64(pub))},"name":${JsonPrimitive(nm)},""" +
            """"nonce":${JsonPrimitive(b64(nonce))},""" +
            """"mac":${JsonPrimitive(b64(Protocol.pairRequestMac(key, tenant, pub, nm, nonce)))}}"""
        val start = konto.request("POST", "/v1/web/sites/$tenant/geraet", startBody)
        // The id returned by the start call is the handle used when polling for the agent's
        // answer.
        val id = json.decodeFromString(Started.serializer(), start).id
        // Bis zu vier Abrufe, bis der Agent die Kopplung abgeschlossen hat
        var ans = PairAnswer()
        // At most four GET requests are made one after another; the loop stops at the first answer
        // marked fertig.
        for (attempt in 1..4) {
            ans = json.decodeFromString(PairAnswer.serializer(), konto.request("GET", "/v1/web/geraet/$id"))
            if (ans.fertig) break
        }
        if (!ans.fertig) throw IllegalStateException(
            "Der Agent hat nicht geantwortet – ist er erreichbar und aktuell?")
        if (!ans.ok) throw IllegalStateException(
            ans.fehler.ifBlank { "Der Agent hat abgelehnt" })
        // Any Base64 line breaks in agent_pub are tolerated, because DEFAULT decoding is used.
        val agentPub = Base64.decode(ans.agent_pub, Base64.DEFAULT)
        // The expected MAC covers the tenant, the agent's key, this device's key and the nonce,
        // all under the code-derived key.
        val erwartet = Protocol.pairResponseMac(key, tenant, agentPub, pub, nonce)
        // Gegenprüfung: nur ein Agent, der den Code kennt, erzeugt die passende MAC
        if (!MessageDigest.isEqual(erwartet, Base64.decode(ans.mac, Base64.DEFAULT)))
            throw IllegalStateException("Die Antwort stammt nicht von diesem Server – nicht gekoppelt")
        // The agent key is saved only after the MAC check succeeds.
        prefs.edit().putString("agent_$tenant", b64(agentPub)).apply()
    }

    // Signiert eine Nachricht für den Server nach Bestätigung. Liefert ASN.1-DER
    suspend fun sign(activity: FragmentActivity, title: String, message: ByteArray): ByteArray {
        // If no key entry exists, this throws instead of creating a key.
        val key = store().getKey(ALIAS, null) as? PrivateKey ?: throw IllegalStateException("Dieses Handy ist nicht gekoppelt")
        val sig = Signature.getInstance("SHA256withECDSA")
        // Ein entwerteter Schlüssel (z. B. neuer Fingerabdruck) wird verworfen
        try { sig.initSign(key) }
        catch (e: KeyPermanentlyInvalidatedException) {
            // An invalidated key is deleted together with all pairings, so a new key is generated
            // on the next pairing.
            reset(); throw IllegalStateException("Der Schlüssel dieses Handys gilt nicht mehr (neuer Fingerabdruck?) – bitte am Server neu koppeln")
        }
        // Defaults to false if the key was never generated through publicKey.
        val bound = prefs.getBoolean("bound", false)
        val prompt = BiometricPrompt.PromptInfo.Builder().setTitle(title)
        // With BIOMETRIC_STRONG only, BiometricPrompt requires negative button text; the unbound
        // branch allows the device credential and has no button.
        if (bound) prompt.setSubtitle("Mit Fingerabdruck oder Gesicht bestätigen")
            .setNegativeButtonText("Abbrechen").setAllowedAuthenticators(BIOMETRIC_STRONG)
        else prompt.setSubtitle("Fingerabdruck, Gesicht oder Geräte-PIN")
            .setAllowedAuthenticators(BIOMETRIC_STRONG or BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
        // The prompt is shown when the key is bound or LockSettings.available is true; otherwise
        // the Signature is used directly.
        val usable = if (bound || LockSettings.available(activity)) suspendCancellableCoroutine<Signature> { c ->
            val p = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                object : BiometricPrompt.AuthenticationCallback() {
                    // The isActive guard blocks a resume after cancellation; the unbound prompt
                    // has no CryptoObject, so sig is used instead.
                    override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) { if (c.isActive) c.resume(r.cryptoObject?.signature ?: sig) }
                    // Cancellation, lockout and unavailability become DeviceKeyException values,
                    // and every other error code becomes a generic failure.
                    override fun onAuthenticationError(code: Int, msg: CharSequence) { if (c.isActive) c.resumeWithException(when (code) {
                        BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON, BiometricPrompt.ERROR_CANCELED -> DeviceKeyException(DeviceKeyError.cancelled)
                        BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> DeviceKeyException(DeviceKeyError.lockedOut)
                        BiometricPrompt.ERROR_HW_UNAVAILABLE, BiometricPrompt.ERROR_NO_BIOMETRICS, BiometricPrompt.ERROR_HW_NOT_PRESENT,
                        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> DeviceKeyException(DeviceKeyError.biometryUnavailable)
                        else -> IllegalStateException("Nicht bestätigt") }) }
                })
            // Only the bound key needs its Signature unlocked through a CryptoObject; the unbound
            // prompt only confirms the user.
            if (bound) p.authenticate(prompt.build(), BiometricPrompt.CryptoObject(sig)) else p.authenticate(prompt.build())
        } else sig   // weder gebunden noch Gerätesperre: ohne Abfrage signieren
        // Hashing and signing run on Dispatchers.Default, and the result is an ASN.1 DER-encoded
        // ECDSA signature.
        return withContext(Dispatchers.Default) { usable.update(message); usable.sign() }
    }
    /**
     * Keystore alias under which publicKey, sign and reset find the key entry.
     */
    companion object { const val ALIAS = "proxdash-handy" }
}
