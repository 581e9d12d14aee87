/*
 * UI walks over the site list: the demo's two sites and its exit, then signed-in sites opened,
 * left by the back arrow, and one removed at the cloud while it is open.
 */
package org.synonia.proxdash

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DemoSitesTest : AppTestBase() {
    /** Demo with two sites, one picked shows its guests, back to the list, end demo. */
    @Test fun demoRoundTrip() {
        launch()
        tap("Probe ansehen → Demo-Daten")
        waitFor("web01 Frankfurt (Demo)")
        tap("Homelab Keller (Demo)")
        // Matches only the selectable node reading exactly Gäste, which is the tab rather than
        // other text containing the word.
        compose.onNode(hasText("Gäste", substring = false) and isSelectable()).performClick()
        waitFor("nextcloud")
        compose.onNodeWithContentDescription("Alle Standorte").performClick()
        tap("Demo beenden")
        waitFor("Mit Google anmelden")
        assertFalse(app.demo.value)
    }

    /** Several sites listed; pick one, arrow back to all; a site deleted at the cloud falls back to the start target. */
    @Test fun sitesPickBackAndDeleted() {
        server.konto.gesehen += "app"
        val s = launch()
        signIn(s)
        waitFor("Standorte")
        tap("web01 Frankfurt")
        waitFor("Server ·")
        assertEquals("web01", app.source.value)
        compose.onNodeWithContentDescription("Alle Standorte").performClick()
        waitFor("Standorte")
        // Back on the list no site is selected, so source is empty.
        assertEquals("", app.source.value)

        tap("web01 Frankfurt")
        waitFor("Server ·")
        server.konto.removeSite("web01")
        // A slow drag down from near the top of the first scrollable list, 300 px in 30 steps,
        // pulls to refresh, so the app reloads and notices that web01 is gone.
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput {
            down(Offset(centerX, top + 5f)); repeat(30) { moveBy(Offset(0f, 10f), 30) }; up()
        }
        until { app.source.value == "homelab" }
        waitFor("Proxmox ·")
    }
}
