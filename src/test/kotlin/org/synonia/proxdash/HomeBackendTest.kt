package org.synonia.proxdash

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.synonia.proxdash.stubs.Biometric
import org.synonia.proxdash.stubs.Gast
import org.synonia.proxdash.stubs.GB

class HomeBackendTest : AppTestBase() {
    /**
     * Vertical position of the node with text t, used to compare list order after sorting.
     */
    private fun top(t: String) = compose.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y

    /** Paired and signed in through DeviceAuth, source "local". */
    private fun heim() {
        Biometric.verfuegbar(app, an = false)
        // Pairing and login are awaited in runBlocking with a 20 s timeout; login needs the
        // activity, so it runs inside onActivity before the source switches to local.
        runBlocking { withTimeout(20_000) { app.auth.pair(server.heim.code, "Testhandy") } }
        launch().onActivity { runBlocking { withTimeout(20_000) { app.auth.login(it) } }; app.selectSource("local") }
        settle()
    }

    /** More tab -> address (https only) -> pair -> sign in -> local data; an expired token ends the session
     *  (listeners run, "Anmelden" offered again); unpair. */
    @Test fun pairSignInAndSessionLoss() {
        Biometric.verfuegbar(app, an = false)
        demoMehr()
        val adresse = compose.onNodeWithText("Adresse")
        adresse.performScrollTo().performTextReplacement("http://127.0.0.1:1")
        tap("Speichern")
        waitFor("Die Adresse muss mit https:// beginnen"); settle(5_000)
        assertEquals(server.homeBase, app.auth.baseUrl)
        adresse.performTextReplacement(server.homeBase + "/")
        tap("Speichern"); waitFor("Gespeichert"); settle(5_000)
        compose.onNodeWithText("Kopplungscode").performScrollTo().performTextReplacement(server.heim.code)
        compose.onNodeWithText("Gerätename").performScrollTo().performTextReplacement("Testhandy")
        tap("Koppeln")
        tap("Anmelden")
        waitFor("Heimnetz oder VPN")
        assertTrue(app.auth.isLoggedIn && app.source.value == "local")
        tap("Gäste"); waitFor("pihole")
        var verloren = 0
        app.auth.sessionLostListeners.add { verloren++ }
        server.heim.expireTokens()
        waitFor("Sitzung abgelaufen")
        assertTrue(verloren > 0 && !app.auth.isLoggedIn && app.auth.isPaired())
        tap("Mehr"); settle(5_000); tap("Anmelden")
        until { app.auth.isLoggedIn }
        gone("Anmelden"); tap("Entkoppeln")
        assertTrue(!app.auth.isPaired() && app.source.value == "")
    }

    /** Guests of the home backend: chips, search, sort, detail with backup group, action, tasks and log. */
    @Test fun guestsTab() {
        synchronized(server.heim.knoten) { server.heim.knoten.gaeste += Gast(160, "zabbix", "lxc", 1.0, GB, 8 * GB, 1.0, GB / 4, 2 * GB) }
        heim()
        tap("Gäste"); waitFor("pihole")
        tap("Gestoppt 1"); waitFor("win11-test"); gone("pihole")
        tap("Alle 7"); waitFor("pihole")
        compose.onNode(hasSetTextAction()).performTextReplacement("GIT")
        gone("pihole"); waitFor("gitea")
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        waitFor("pihole")
        // The initial order puts pihole above nextcloud; switching the sort from Nummer to Name
        // reverses that pair.
        assertTrue(top("pihole") < top("nextcloud"))
        tap("Nummer"); tap("Name"); settle(500)
        assertTrue(top("nextcloud") < top("pihole"))
        tap("truenas")
        waitFor("zuletzt"); waitFor("VM 126", substring = false)
        tap("Herunterfahren")
        waitFor("truenas: Herunterfahren?"); tap("Ja")
        waitFor("truenas: shutdown ausgelöst")
        assertEquals("stopped", server.heim.knoten.gast(126)?.status)
        waitFor("Gestoppt 2")
        // Scrolls the guest list back to the top so the Aufgaben link can be reached.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("docker")))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, -5000f) }
        tap("Aufgaben ›"); tap("qmshutdown 126")
        waitFor("shutting down VM 126 (truenas)")
    }

    /** Backup tab with the home backend: job, datastore, groups; "Sicherung ausführen" starts a run. */
    @Test fun backupTab() {
        heim()
        tap("Sicherung"); waitFor("Datastore nas")
        waitFor("Letzte Sicherung je Gast", substring = false)
        tap("Sicherung ausführen")
        waitFor("Backup gestartet")
        waitFor("Gast 1")
        // The newest task is the vzdump just started, and it has no end yet.
        assertTrue(server.heim.knoten.tasks().first().let { it.type == "vzdump" && it.end == null })
    }
}
