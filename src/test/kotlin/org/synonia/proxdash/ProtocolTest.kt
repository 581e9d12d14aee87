/*
 * Checks the console protocol primitives: length-prefixed packing, cleaning and hashing of pairing
 * codes, and pairing MACs. It also checks HKDF against a known vector and SecureChannel framing.
 * There, both ends derive mirrored keys, and each frame carries a counter that must rise.
 */
package org.synonia.proxdash

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private fun fails(f: () -> Unit) = assertTrue(runCatching(f).isFailure)

    @Test fun packAndCode() {
        val p = Protocol.pack(byteArrayOf(7), ByteArray(300))
        // Each part is prefixed by a 4-byte length, so one byte and 300 bytes pack to 4 + 1 + 4 +
        // 300 = 309; the prefixes also keep ab|c and a|bc apart.
        assertArrayEquals(hex("0000000107" + "0000012c"), p.copyOf(9))
        assertEquals(309, p.size)
        assertFalse(Protocol.pack(Protocol.bytes("ab"), Protocol.bytes("c")).contentEquals(Protocol.pack(Protocol.bytes("a"), Protocol.bytes("bc"))))
        assertEquals("GEFSWLZT6MGK", Protocol.cleanCode("gefs-wlzt 6mgk-0O1I"))
        // Codes that clean to the same text give the same key; one changed character gives a
        // different one.
        assertArrayEquals(Protocol.codeKey("GEFS-WLZT-6MGK-ABCD"), Protocol.codeKey("gefs wlzt6mgkabcd"))
        assertNotEquals(Protocol.codeKey("GEFSWLZT6MGKABCD").toList(), Protocol.codeKey("GEFSWLZT6MGKABCE").toList())
    }

    @Test fun pairMacs() {
        val k = Protocol.codeKey("GEFSWLZT6MGKABCD")
        val pub = byteArrayOf(1, 2, 3); val other = Protocol.bytes("n"); val nonce = ByteArray(16) { it.toByte() }
        val req = Protocol.pairRequestMac(k, "t", pub, "n", nonce)
        assertNotEquals(req.toList(), Protocol.pairResponseMac(k, "t", pub, other, nonce).toList())
        assertNotEquals(req.toList(), Protocol.pairRequestMac(Protocol.codeKey("GEFSWLZT6MGKABCE"), "t", pub, "n", nonce).toList())
        assertNotEquals(req.toList(), Protocol.pairRequestMac(k, "u", pub, "n", nonce).toList())
        // Request and response MACs differ, and changing the code key or the first string changes
        // the MAC; a copied nonce gives the same MAC, so only contents count.
        assertArrayEquals(req, Protocol.pairRequestMac(k, "t", pub, "n", nonce.copyOf()))
    }

    /** RFC 5869, test case 1. */
    @Test fun hkdf() {
        val okm = Protocol.hkdf(ByteArray(22) { 0x0b }, hex("000102030405060708090a0b0c"), hex("f0f1f2f3f4f5f6f7f8f9"), 42)
        assertArrayEquals(hex("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865"), okm)
    }

    /** Both ends derive the same keys by ECDH + HKDF; each direction opens what the other sealed. */
    @Test fun channelBothWays() {
        val a = Protocol.newEphemeral(); val b = Protocol.newEphemeral()
        val t = Protocol.transcript("t", "sid", a.public.encoded, b.public.encoded)
        val app = Protocol.channel(Protocol.ecdh(a.private, b.public.encoded), t)
        val k = Protocol.hkdf(Protocol.ecdh(b.private, a.public.encoded), Protocol.sha256(t), Protocol.bytes("proxdash-konsole-v1 keys"), 64)
        // The agent takes the second half of the 64 derived bytes as its first key and the first
        // half as its second, the same swap as between tx and rx below.
        val agent = SecureChannel(k.copyOfRange(32, 64), k.copyOfRange(0, 32))
        val (kind, data) = agent.open(app.seal(Protocol.RESIZE, Protocol.bytes("80:24")))
        assertEquals(Protocol.RESIZE to "80:24", kind to data.decodeToString())
        assertEquals("ls", app.open(agent.seal(Protocol.DATA, Protocol.bytes("ls"))).second.decodeToString())
        // A channel cannot open a frame it sealed itself.
        fails { app.open(app.seal(Protocol.DATA, byteArrayOf(1))) }
    }

    @Test fun secureChannel() {
        val k1 = ByteArray(32) { 1 }; val k2 = ByteArray(32) { 2 }
        val tx = SecureChannel(k1, k2); val rx = SecureChannel(k2, k1)
        val f1 = tx.seal(Protocol.DATA, byteArrayOf(9)); val f2 = tx.seal(Protocol.DATA, byteArrayOf(8)); val f3 = tx.seal(Protocol.DATA, byteArrayOf(7))
        // The first frame begins with its counter, 1, in 8 bytes.
        assertArrayEquals(hex("0000000000000001"), f1.copyOf(8))
        assertArrayEquals(byteArrayOf(8), rx.open(f2).second)
        fails { rx.open(f1) } // older counter
        fails { rx.open(f2) } // replay
        val bad = f3.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        fails { rx.open(bad) } // tampered
        fails { rx.open(f3.copyOf(24)) } // too short
        // The rejected frames leave the receiver unchanged, so f3 still opens.
        assertArrayEquals(byteArrayOf(7), rx.open(f3).second)
    }
}
