/*
 * Turns a Base64 AES-GCM blob and a Base64 key into UTF-8 text, and throws instead of returning
 * text if the key is wrong or the data was altered.
 */
package org.synonia.proxdash

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// ===== Decryption: AES-GCM, blob = 12-byte nonce || ciphertext || 16-byte tag =====

object CloudCrypto {
    fun open(keyB64: String, blobB64: String): String {
        val blob = Base64.decode(blobB64, Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag length is 128 bits, and the IV is read from the blob's first 12 bytes.
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(Base64.decode(keyB64, Base64.DEFAULT), "AES"),
            GCMParameterSpec(128, blob, 0, 12),
        )
        // Everything after the nonce goes to doFinal, which checks the tag before it returns any
        // plaintext.
        return String(cipher.doFinal(blob, 12, blob.size - 12), Charsets.UTF_8)
    }
}
