/*
 * Rules of the account sign-in. finish accepts only the return of the latest login, and only once.
 * A revoked token ends the session a single time and clears what it held. Snapshots are read per
 * site and fail when the stored schluessel is altered.
 */
package org.synonia.proxdash

import java.security.GeneralSecurityException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class KontoRulesTest : AppTestBase() {
    private val konto get() = app.konto
    private var lost = 0

    private fun finish(cb: AuthCallback) = runBlocking { konto.finish(cb) }

    private fun signedIn() { konto.lostListeners += { lost++ }; finish(rueckkehr()) }

    @Test fun finishRejectsForeignRefusedAndBadCodes() {
        konto.lostListeners += { lost++ }
        // Each rueckkehr starts a new login, so alt belongs to a superseded one and is refused,
        // just like a return with no state.
        val alt = rueckkehr()
        val neu = rueckkehr()
        assertThrows(FremdeRueckkehr::class.java) { finish(alt) }
        assertThrows(FremdeRueckkehr::class.java) { finish(neu.copy(state = null)) }
        assertEquals("nein", assertThrows(IllegalStateException::class.java) { finish(neu.copy(error = "nein")) }.message)
        assertEquals(400, assertThrows(ApiException::class.java) { finish(neu.copy(code = "falsch")) }.code)
        assertFalse(konto.isSignedIn())
        // None of the failed returns signs in or calls the lost listeners.
        assertEquals(0, lost)

        val ok = rueckkehr()
        finish(ok)
        assertTrue(konto.isSignedIn())
        assertEquals("Anna Beispiel", konto.name)
        // A return that has already been used is refused the second time.
        assertThrows(FremdeRueckkehr::class.java) { finish(ok) }
    }

    @Test fun unauthorizedEndsSession() {
        signedIn()
        app.signedIn.value = true
        app.sites.value = runBlocking { konto.sites() }
        app.selectSource("homelab")
        server.konto.revokeTokens()
        // The rejection after revoking throws SessionExpired and clears the sign-in, email, cached
        // sites and the app's signed-in flag and source; a later call throws again without calling
        // the listeners a second time.
        assertThrows(SessionExpired::class.java) { runBlocking { konto.sites() } }
        assertEquals(1, lost)
        assertFalse(konto.isSignedIn())
        assertEquals("", konto.email)
        assertTrue(konto.cachedSites().isEmpty())
        assertFalse(app.signedIn.value)
        assertEquals("", app.source.value)
        assertThrows(SessionExpired::class.java) { konto.snapshots("homelab") }
        assertEquals(1, lost)
    }

    @Test fun snapshotsPerSiteKey() {
        signedIn()
        val pve = konto.snapshots("homelab")
        assertTrue(pve.keys.containsAll(listOf("overview", "guests", "pbs")))
        assertTrue(pve.getValue("meta").second.contains("Homelab Keller"))
        val vps = konto.snapshots("web01")
        assertTrue("container" in vps && "guests" !in vps)
        assertTrue(vps.getValue("meta").second.contains("web01 Frankfurt"))
        assertEquals(403, assertThrows(ApiException::class.java) { konto.snapshots("fremd") }.code)

        server.konto.site("homelab").schluessel.let { it[0] = (it[0].toInt() xor 1).toByte() }
        assertThrows(GeneralSecurityException::class.java) { konto.snapshots("homelab") }
    }
}
