// Stand-in for: the phone's AndroidKeyStore (JCA provider "AndroidKeyStore"), which Robolectric lacks.
// KeyStore, KeyPairGenerator "EC" and KeyGenerator "AES" honour KeyGenParameterSpec (alias, curve, key size);
// keys are ordinary software keys kept in memory, so the default Cipher/Signature work with them.
package org.synonia.proxdash.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android key store") {
    private class Eintrag(val key: Key, val cert: Certificate?, val date: Date = Date())

    /** Certificate holding only the public key (the real key store issues a self-signed one). */
    class StandInCertificate(private val pub: PublicKey) : Certificate("X.509") {
        /**
         * Returns the public key's encoding, whereas a real X.509 certificate from the Android key
         * store encodes the whole certificate.
         */
        override fun getEncoded(): ByteArray = pub.encoded
        override fun verify(key: PublicKey) { if (key != pub) throw SignatureException("other key") }
        override fun verify(key: PublicKey, sigProvider: String?) = verify(key)
        override fun toString() = "AndroidKeyStore certificate (${pub.algorithm})"
        override fun getPublicKey(): PublicKey = pub
    }

    class KeyStoreImpl : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        // Entries need no password here, as on the phone (getEntry(alias, null)).
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { e -> (e.key as? SecretKey)?.let { KeyStore.SecretKeyEntry(it) }
                ?: KeyStore.PrivateKeyEntry(e.key as PrivateKey, arrayOf(e.cert)) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.cert
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.cert?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.date
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Eintrag(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not importable")
        /**
         * Throws, unlike the Android key store, which can also store trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate entries are not supported")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.cert == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the key store is not exportable")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidParameterException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialised")
            val soft = KeyPairGenerator.getInstance("EC")  // a software provider: this one is last
            val curve = s.algorithmParameterSpec
            // Only the curve or size is taken from the spec; purposes and the user-authentication
            // requirement are ignored. The keys work without any prompt, while Android refuses a
            // key that requires authentication until the user confirms.
            if (curve != null) soft.initialize(curve) else soft.initialize(ECGenParameterSpec(
                when (s.keySize) { 384 -> "secp384r1"; 521 -> "secp521r1"; else -> "secp256r1" }))
            val pair = soft.generateKeyPair()
            entries[s.keystoreAlias] = Eintrag(pair.private, StandInCertificate(pair.public))
            return pair
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) =
            throw InvalidParameterException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val bits = s.keySize.takeIf { it > 0 } ?: 128
            // The key bytes stay readable through getEncoded, whereas the Android key store
            // returns null for them. Block modes, paddings, purposes and authentication set in the
            // spec are not enforced.
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            entries[s.keystoreAlias] = Eintrag(key, null)
            return key
        }
    }

    private inner class Dienst(type: String, algo: String, val make: () -> Any) :
        Service(this, type, algo, make().javaClass.name, null, null) {
        override fun newInstance(constructorParameter: Any?) = make()
    }

    init {
        putService(Dienst("KeyStore", "AndroidKeyStore") { KeyStoreImpl() })
        putService(Dienst("KeyPairGenerator", "EC") { EcGenerator() })
        putService(Dienst("KeyGenerator", "AES") { AesGenerator() })
    }

    companion object {
        private val entries = ConcurrentHashMap<String, Eintrag>()

        /**
         * Adds the provider once (a copy from another Robolectric sandbox is replaced). As on Android it goes
         * last: first, it would answer KeyPairGenerator.getInstance("EC") without a provider name (e.g. the
         * UnifiedPush connector's WebPush keys), and the JDK does not fail over from it.
         */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") is AndroidKeyStoreProvider) return
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
