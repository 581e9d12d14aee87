/*
 * Provides the byte-level pieces for device pairing, request authentication and encrypted console
 * sessions. Every value that is MACed or signed is first framed by pack, so a byte cannot
 * move from one field into the next. Pairing derives an HMAC key from a normalized code and MACs
 * tagged request and response tuples. A console session creates an ephemeral P-256 pair, runs ECDH
 * against the peer's DER key, and feeds the shared secret with the packed transcript into HKDF to
 * get two 32-byte keys.
 */
package org.synonia.proxdash

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// Cryptographic primitives & message formats of the proxdash-pair-v1 /
// proxdash-konsole-v1 protocols.
object Protocol {
    // unambiguous pairing-code alphabet (no 0/O, 1/I)
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    const val CODE_LENGTH = 16

    /**
     * All string fields go through UTF-8, so the same text gives the same bytes on both peers.
     */
    fun bytes(s: String) = s.toByteArray(Charsets.UTF_8)
    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    /**
     * Makes a new Mac for each call, so concurrent callers share no state.
     */
    fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(key, "HmacSHA256"))
        return m.doFinal(data)
    }

    /** Concatenation where each part is prefixed with its 4-byte big-endian length. */
    fun pack(vararg parts: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (p in parts) {
            // The length is written big-endian; toByte keeps the low 8 bits of each shift, so a
            // 300-byte part is prefixed 00 00 01 2C.
            out.write(byteArrayOf((p.size ushr 24).toByte(), (p.size ushr 16).toByte(),
                                  (p.size ushr 8).toByte(), p.size.toByte()))
            out.write(p)
        }
        return out.toByteArray()
    }

    const val DATA = 0
    const val RESIZE = 1

    // ── pairing ──────────────────────────────────────────────────────────────────

    fun cleanCode(code: String): String =
        code.uppercase().filter { it in ALPHABET }

    /**
     * The code is cleaned before hashing, so case and separators typed by the user never change
     * the key.
     */
    fun codeKey(code: String): ByteArray =
        sha256(bytes("proxdash-pair-v1" + cleanCode(code)))

    /**
     * Takes the first 8 bytes of the key hash as 16 lowercase hex characters; %02x on a negative
     * Byte still prints two digits, for example ff.
     */
    fun deviceId(pub: ByteArray): String =
        sha256(pub).take(8).joinToString("") { "%02x".format(it) }

    /**
     * The leading tag keeps a request MAC from ever matching a response MAC over the same fields.
     */
    fun pairRequestMac(secret: ByteArray, tenant: String, pub: ByteArray, name: String, nonce: ByteArray): ByteArray =
        hmac(secret, pack(bytes("pair-req-v1"), bytes(tenant), pub, bytes(name), nonce))

    /**
     * Binds the agent's key, the requester's key and the request nonce, tying this response to one
     * request.
     */
    fun pairResponseMac(secret: ByteArray, tenant: String, agentPub: ByteArray, pub: ByteArray, nonce: ByteArray): ByteArray =
        hmac(secret, pack(bytes("pair-res-v1"), bytes(tenant), agentPub, pub, nonce))

    // ── auth ─────────────────────────────────────────────────────────────────────

    fun authMessage(tenant: String, purpose: String, params: List<ByteArray>, ts: Long): ByteArray =
        pack(bytes("proxdash-auth-v1"), bytes(tenant), bytes(purpose), *params.toTypedArray(), bytes(ts.toString()))

    // ── konsole transcript ───────────────────────────────────────────────────────

    fun transcript(tenant: String, sid: String, ephApp: ByteArray, ephAgent: ByteArray): ByteArray =
        pack(bytes("proxdash-konsole-v1"), bytes(tenant), bytes(sid), ephApp, ephAgent)

    // ── P-256 ────────────────────────────────────────────────────────────────────

    private fun publicKey(der: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))

    /**
     * Any failure, such as a malformed DER key or a malformed signature, returns false rather than
     * throwing.
     */
    fun verify(pub: ByteArray, message: ByteArray, signature: ByteArray): Boolean = try {
        val s = Signature.getInstance("SHA256withECDSA")
        s.initVerify(publicKey(pub))
        s.update(message)
        s.verify(signature)
    } catch (_: Exception) { false }

    fun newEphemeral(): KeyPair {
        val g = KeyPairGenerator.getInstance("EC")
        g.initialize(ECGenParameterSpec("secp256r1"))
        return g.generateKeyPair()
    }

    /**
     * The peer key must be X.509 DER-encoded; the result is the raw shared secret.
     */
    fun ecdh(own: PrivateKey, peer: ByteArray): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(own)
        ka.doPhase(publicKey(peer), true)
        return ka.generateSecret()
    }

    // ── HKDF-SHA256 ──────────────────────────────────────────────────────────────

    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // HKDF extract step: the salt serves as the HMAC key over the input key material.
        val prk = hmac(salt, ikm)
        var t = ByteArray(0)
        val okm = ByteArrayOutputStream()
        var i = 1
        // HKDF expand step: each block is HMAC(prk, previous block + info + counter); for 64 bytes
        // this runs for counters 1 and 2, and copyOf trims any overshoot.
        while (okm.size() < length) {
            t = hmac(prk, t + info + byteArrayOf(i.toByte()))
            okm.write(t)
            i++
        }
        return okm.toByteArray().copyOf(length)
    }

    /** Derive the two session keys from the ECDH shared secret. */
    fun channel(shared: ByteArray, transcript: ByteArray): SecureChannel {
        // The transcript hash is the salt; the first 32 bytes go in as SecureChannel's first key
        // and the last 32 as its second.
        val keys = hkdf(shared, sha256(transcript), bytes("proxdash-konsole-v1 keys"), 64)
        return SecureChannel(keys.copyOfRange(0, 32), keys.copyOfRange(32, 64))
    }
}
