package org.synonia.proxdash

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.synonia.proxdash.stubs.Biometric
import org.synonia.proxdash.stubs.Browser

/** A signed-in account (through the stand-ins) with one of its sites open. */
abstract class KontoSiteBase : AppTestBase() {
    /** Signs in with the code the browser brings back from the cloud, then opens [tenant]. */
    fun openSite(tenant: String): MainActivity {
        server.konto.gesehen += "app" // tour already seen
        lateinit var act: MainActivity
        launch().onActivity { act = it }
        val link = Uri.parse(Browser.weiterleitung(app.konto.loginUri()))
        app.finishLogin(AuthCallback(link.getQueryParameter("code"), link.getQueryParameter("state"), null))
        // Until the site list replaced the Connect screen, whose poll would pick the first site.
        until { app.signedIn.value && !app.loginBusy.value && app.sites.value.isNotEmpty() }
        compose.waitForIdle()
        app.selectSource(tenant)
        waitFor("Übersicht")
        return act
    }

    fun tap(text: String) {
        waitFor(text, substring = false)
        val n = compose.onAllNodesWithText(text).onLast()
        runCatching { n.performScrollTo() }
        n.performClick()
    }

    fun tab(name: String) = compose.onNode(hasText(name) and hasClickAction()).performClick()

    fun gone(text: String) = until { compose.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty() }

    fun pair(tenant: String) = runBlocking { app.deviceKey.pair(app.konto, tenant, server.pairingCode(tenant), "Testhandy") }

    fun confirm(act: MainActivity) {
        until { Biometric.offen(act) }
        Biometric.bestaetigen(act)
    }
}

class OverviewTest : KontoSiteBase() {
    private val web get() = server.konto.site("web01").knoten

    /** J6: filled from the snapshots; setup card hidden, hidden for good; grouped alert leads to its service. */
    @Test fun overview() {
        web.einheit("nginx")!!.aktiv = "failed"
        openSite("web01")
        waitFor("2 Dienste fehlgeschlagen")
        compose.onNodeWithText("2 Störungen").assertExists()
        compose.onNodeWithText("6 offen, 3 sicherheitsrelevant").assertExists()
        waitFor("Letzte 6 Stunden")
        tap("Ausblenden")
        waitFor("Einrichtung anzeigen")
        gone("Bestimmte Dienste beobachten")
        tap("· dauerhaft ausblenden")
        gone("Einrichtung anzeigen")
        until { "einrichtung" in server.konto.gesehen }
        tap("2 Dienste fehlgeschlagen")
        tap("Dienst redis-server fehlgeschlagen")
        waitFor("ausgefallen (failed)")
    }

    /** J22: pulling down reloads and shows what changed at the site. */
    @Test fun pullToRefresh() {
        openSite("web01")
        waitFor("Eine Störung")
        web.einheit("redis-server")!!.aktiv = "active"
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
        waitFor("2 Auffälligkeiten")
    }

    /** J12: containers of a server, searched and opened. */
    @Test fun containers() {
        web.behaelter += listOf(Behaelter("grafana", "grafana/grafana:11", "running", "Up 1 day"),
            Behaelter("loki", "grafana/loki:3", "running", "Up 1 day"))
        openSite("web01")
        tab("Container")
        waitFor("6 von 7 laufen")
        compose.onNode(hasSetTextAction()).performTextInput("post")
        gone("traefik")
        gone("grafana")
        tap("postgres")
        waitFor("Seit")
        compose.onNodeWithText("running").assertExists()
    }

    /** J14: a chart card per chart of the range, sensors card; another range reloads. */
    @Test fun history() {
        openSite("web01")
        tab("Verlauf")
        waitFor("Laufende Container")
        waitFor("CPU-Last")
        compose.onNodeWithText("CPU und Arbeitsspeicher").assertExists()
        assertTrue(compose.onAllNodesWithText("letzte 6 h").fetchSemanticsNodes().size >= 3)
        compose.onNodeWithText("CPU-Temperatur").assertDoesNotExist()
        tap("1 T")
        waitFor("letzte 1 T")
        gone("letzte 6 h")
    }

    /** CloudCrypto: a snapshot sealed for a site opens with its key only. */
    @Test fun snapshotCrypto() {
        val key = { t: String -> java.util.Base64.getEncoder().encodeToString(server.konto.site(t).schluessel) }
        val blob = server.konto.site("web01").versiegeln("""{"cpu":1.5}""")
        assertEquals("""{"cpu":1.5}""", CloudCrypto.open(key("web01"), blob))
        assertTrue(runCatching { CloudCrypto.open(key("homelab"), blob) }.isFailure)
    }
}
