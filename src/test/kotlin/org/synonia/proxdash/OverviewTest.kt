package org.synonia.proxdash

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.synonia.proxdash.stubs.Biometric

/** A signed-in account (through the stand-ins) with one of its sites open. */
abstract class KontoSiteBase : AppTestBase() {
    /** Signs in through the browser, then opens [tenant]. */
    fun openSite(tenant: String): MainActivity {
        server.konto.gesehen += "app" // tour already seen
        lateinit var act: MainActivity
        val s = launch()
        s.onActivity { act = it }
        signIn(s)
        app.selectSource(tenant)
        waitFor("Übersicht")
        return act
    }

    fun tab(name: String) = compose.onNode(hasText(name) and hasClickAction()).performClick()

    fun pair(tenant: String) = runBlocking { app.deviceKey.pair(app.konto, tenant, server.konto.site(tenant).agent.code, "Testhandy") }

    fun confirm(act: MainActivity) {
        until { Biometric.offen(act) }
        Biometric.bestaetigen(act)
    }
}

class OverviewTest : KontoSiteBase() {
    private val web get() = server.konto.site("web01").knoten

    /** Filled from the snapshots; setup card hidden, hidden for good; grouped alert leads to its service. */
    @Test fun overview() {
        web.einheit("nginx")!!.aktiv = "failed"
        openSite("web01")
        waitFor("2 Dienste fehlgeschlagen")
        waitFor("2 Störungen", substring = false)
        waitFor("6 offen, 3 sicherheitsrelevant", substring = false)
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

    /** Pulling down reloads and shows what changed at the site. */
    @Test fun pullToRefresh() {
        openSite("web01")
        waitFor("Eine Störung")
        web.einheit("redis-server")!!.aktiv = "active"
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
        waitFor("2 Auffälligkeiten")
    }

    /** Containers of a server, searched and opened. */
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
        waitFor("running", substring = false)
    }

    /** A chart card per chart of the range, sensors card; another range reloads. */
    @Test fun history() {
        openSite("web01")
        tab("Verlauf")
        waitFor("Laufende Container")
        waitFor("CPU-Last")
        waitFor("CPU und Arbeitsspeicher", substring = false)
        // Each chart card shows while its data loads; the VPS's temperature card goes once its empty data is in.
        gone("CPU-Temperatur")
        until { compose.onAllNodesWithText("letzte 6 h").fetchSemanticsNodes().size >= 3 }
        tap("1 T")
        waitFor("letzte 1 T")
        gone("letzte 6 h")
    }
}
