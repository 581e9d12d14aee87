package org.synonia.proxdash

import android.content.Context
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.synonia.proxdash.stubs.Biometric

class ApiRulesTest : AppTestBase() {
    private val api get() = app.api
    private val auth get() = app.auth

    @Before fun heim() {
        Biometric.verfuegbar(app, an = false)
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        runBlocking { auth.pair(server.heim.code, "Testhandy"); auth.login(a) }
    }

    private fun code(block: suspend () -> Unit): Int =
        try { runBlocking { block() }; fail("no error"); 0 } catch (e: ApiException) { e.code }

    /** Account mode reads only: actions fail 403 without a request; defaults where the cloud has nothing. */
    @Test fun readOnlyAndFallbacks() {
        val g = runBlocking { api.guests() }.first { it.vmid == 126 }
        assertTrue(runBlocking { api.tasks() }.isNotEmpty())
        api.cloud = DemoClient(Demo.sites.first().tenant)
        assertEquals(403, code { api.action(g, "stop") })
        assertEquals(403, code { api.backupRun() })
        assertEquals("running", server.heim.knoten.gast(126)?.status)
        assertTrue(server.heim.knoten.tasks().none { it.end == null })
        runBlocking {
            assertEquals(listOf("Task-Logs gibt es nur mit eigenem Backend im Heimnetz."), api.taskLog("UPID:x").lines)
            assertEquals(Power(), api.power())
            assertEquals(Traffic(), api.traffic())
        }
        api.cloud = null
        runBlocking {
            assertTrue(api.power() != Power())
            assertTrue(api.traffic().schnittstellen.isNotEmpty())
            assertTrue(api.alerts().isEmpty())
        }
    }

    /** A missing token on a paired phone: session-lost listeners run and SessionExpired is thrown. */
    @Test fun noTokenEndsSession() {
        var verloren = 0
        auth.sessionLostListeners.add { verloren++ }
        auth.logout()
        try { runBlocking { api.overview() }; fail("no error") } catch (_: SessionExpired) {}
        assertEquals(1, verloren)
    }

    /** Trailing '/' trimmed, a changed base drops the token, api_base written for CrashReporter. */
    @Test fun deviceAuthUrl() {
        val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        auth.setBaseUrl(server.homeBase + "/")
        assertTrue(auth.isLoggedIn)
        assertEquals(server.homeBase + "/", settings.getString("api_base", null))
        assertTrue(runBlocking { api.guests() }.isNotEmpty())
        auth.setBaseUrl("https://other.example")
        assertFalse(auth.isLoggedIn)
        assertEquals("https://other.example", settings.getString("api_base", null))
    }
}
