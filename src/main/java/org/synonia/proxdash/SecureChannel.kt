package org.synonia.proxdash

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM channel with a separate key per direction; every frame carries an
 * 8-byte counter that must strictly increase on the receiving side.
 */
class SecureChannel(send: ByteArray, receive: ByteArray) {
    private val sendKey = SecretKeySpec(send, "AES")
    private val receiveKey = SecretKeySpec(receive, "AES")
    private var sendCounter = 0L
    private var receiveCounter = 0L

    /**
     * Big-endian encoding, e.g. 258 becomes 00 00 00 00 00 00 01 02.
     */
    private fun counter(value: Long): ByteArray =
        ByteArray(8) { (value ushr (56 - 8 * it)).toByte() }

    private fun cipher(mode: Int, key: SecretKeySpec, transmitted: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").also {
            // 12-byte nonce: four zero bytes followed by the 8-byte counter.
            it.init(mode, key, GCMParameterSpec(128, ByteArray(4) + transmitted))
        }

    /** Encrypt one frame body: kind byte plus data → counter + ciphertext + tag. */
    @Synchronized
    fun seal(kind: Int, data: ByteArray): ByteArray {
        // Incremented before use, so the first frame carries 1 and counter 0 is never sent; the
        // receiver starts at 0 and so accepts it.
        sendCounter += 1
        val transmitted = counter(sendCounter)
        val ciphertext = cipher(Cipher.ENCRYPT_MODE, sendKey, transmitted)
            .doFinal(byteArrayOf(kind.toByte()) + data)
        return transmitted + ciphertext
    }

    /** Decrypt one frame body; the counter must strictly advance. */
    @Synchronized
    fun open(frame: ByteArray): Pair<Int, ByteArray> {
        // A valid frame needs the 8-byte counter, the 16-byte tag and at least the kind byte, so
        // 24 bytes or fewer is rejected.
        require(frame.size > 8 + 16) { "frame too short" }
        val transmitted = frame.copyOfRange(0, 8)
        // Reads the counter back big-endian, the inverse of counter().
        val announced = transmitted.fold(0L) { value, byte ->
            (value shl 8) or (byte.toLong() and 0xFF)
        }
        require(announced > receiveCounter) { "replayed frame" }
        val plaintext = cipher(Cipher.DECRYPT_MODE, receiveKey, transmitted)
            .doFinal(frame, 8, frame.size - 8)
        // The counter advances only after doFinal has verified the tag, so a frame that fails
        // authentication does not move it.
        receiveCounter = announced
        return (plaintext[0].toInt() and 0xFF) to plaintext.copyOfRange(1, plaintext.size)
    }
}
