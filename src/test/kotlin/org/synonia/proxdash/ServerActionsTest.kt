/*
 * UI tests of actions on a managed server, built on KontoSiteBase, which opens a site and pairs
 * the phone. Each test drives the Compose screens and then checks the fake server's node or agent,
 * so the effect must reach the server and not only the UI. Signed actions need the biometric stub
 * made available first, and confirm(act) then answers the prompt. The last test bypasses the UI
 * and forges the agent's pairing answer inside a copied HTTP client, to check that DeviceKey.pair
 * keeps nothing.
 */
package org.synonia.proxdash

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.synonia.proxdash.stubs.Biometric

class ServerActionsTest : KontoSiteBase() {
    /**
     * A getter that reads the node again on every access, so assertions see state that the app's
     * requests changed.
     */
    private val web get() = server.konto.site("web01").knoten

    /** Restart a failed service (signed, confirmed at the prompt), then read its log. */
    @Test fun restartAndLog() {
        Biometric.verfuegbar(app)
        val act = openSite("web01")
        pair("web01")
        tap("redis-server")
        // The first "Neu starten" opens the in-app question and the second answers it; only then
        // does the biometric prompt appear.
        tap("Neu starten")
        waitFor("redis-server neu starten?")
        tap("Neu starten")
        confirm(act)
        waitFor("Neu gestartet – der Dienst läuft.")
        // The server's unit must be active again, not just the success text shown.
        assertEquals("active", web.einheit("redis-server")!!.aktiv)
        tap("Protokoll")
        waitFor("Protokoll · redis-server")
        waitFor("Started redis-server.service")
    }

    /** Install the updates (signed), then follow the run until it ends. */
    @Test fun maintenance() {
        Biometric.verfuegbar(app)
        val act = openSite("web01")
        pair("web01")
        tap("Aktualisieren")
        tap("Einspielen")
        confirm(act)
        waitFor("Die Aktualisierung läuft")
        // The sheet asks again every 4 s (compose clock) while the run goes on.
        until { settle(4_000); compose.onAllNodesWithText("Ein Neustart des Servers steht aus", true).fetchSemanticsNodes().isNotEmpty() }
        // Every package on the server must have no newer version left.
        assertTrue(web.pakete.all { it.neu == null })
    }

    /** PairSheet refuses a wrong code, pairs with the agent's code under the chosen name. */
    @Test fun pairSheet() {
        openSite("web01")
        tap("redis-server")
        tap("Neu starten")
        waitFor("Dieses Handy koppeln")
        // Fields are picked by order: the first is taken as the code and the second as the device
        // name.
        val code = compose.onAllNodes(hasSetTextAction())[0]
        // The name field comes prefilled, so it is cleared before typing.
        compose.onAllNodes(hasSetTextAction())[1].apply { performTextClearance(); performTextInput("Annas Pixel") }
        code.performTextInput("AAAA-BBBB-CCCC-DDDD")
        tap("Koppeln")
        waitFor("Der Code passt nicht")
        assertFalse(app.deviceKey.paired("web01"))
        code.performTextClearance()
        code.performTextInput(server.konto.site("web01").agent.code)
        tap("Koppeln")
        // A correct code closes the sheet.
        gone("Dieses Handy koppeln")
        assertTrue(app.deviceKey.paired("web01"))
        // The agent stores the chosen name under this phone's device id.
        assertEquals("Annas Pixel", server.konto.site("web01").agent.geraete[app.deviceKey.id]?.name)
    }

    /** DeviceKey.pair: an agent answer whose MAC does not fit the code is refused, nothing is kept. */
    @Test fun pairRefusesForgedAnswer() {
        // A separate Konto is used so that its private client can be swapped without touching
        // app.konto.
        val k = Konto(app)
        runBlocking { k.finish(rueckkehr(k)) }
        val f = Konto::class.java.getDeclaredField("http").apply { isAccessible = true }
        f.set(k, (f.get(k) as OkHttpClient).newBuilder().addInterceptor { c ->
            val r = c.proceed(c.request())
            // Only answers on a "/geraet/" path are changed; their "mac" value is replaced by a
            // well-formed base64 string that cannot fit the code.
            if ("/geraet/" !in c.request().url.encodedPath) r
            else r.newBuilder().body(r.body!!.string().replace(Regex("\"mac\":\"[^\"]+\""), "\"mac\":\"${"A".repeat(43)}=\"")
                .toResponseBody(r.body!!.contentType())).build()
        }.build())
        // The agent code is correct, so the refusal can only come from the MAC check; runCatching
        // keeps the exception for the assertion.
        val e = runCatching { runBlocking { app.deviceKey.pair(k, "web01", server.konto.site("web01").agent.code, "x") } }.exceptionOrNull()
        assertEquals("Die Antwort stammt nicht von diesem Server – nicht gekoppelt", e?.message)
        assertFalse(app.deviceKey.paired("web01"))
        // A refused pairing must not leave an agent key behind.
        assertNull(app.deviceKey.agentKey("web01"))
    }
}
