package org.synonia.proxdash

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DemoSitesTest : KontoUiBase() {
    /** J3: demo with two sites, one picked shows its guests, back to the list, end demo. */
    @Test fun demoRoundTrip() {
        launch()
        compose.onNodeWithText("Probe ansehen → Demo-Daten").performClick()
        waitFor("web01 Frankfurt (Demo)")
        compose.onNodeWithText("Homelab Keller (Demo)").performClick()
        compose.onNode(hasText("Gäste", substring = false) and isSelectable()).performClick()
        waitFor("nextcloud")
        compose.onNodeWithContentDescription("Alle Standorte").performClick()
        compose.onNodeWithText("Demo beenden").performScrollTo().performClick()
        waitFor("Los geht's")
        assertFalse(app.demo.value)
    }

    /** J5: several sites listed; pick one, arrow back to all; a site deleted at the cloud falls back to the start target. */
    @Test fun sitesPickBackAndDeleted() {
        server.konto.gesehen += "app"
        val s = launch()
        signIn(s)
        waitFor("Standorte")
        compose.onNodeWithText("web01 Frankfurt").performClick()
        waitFor("Server ·")
        assertEquals("web01", app.source.value)
        compose.onNodeWithContentDescription("Alle Standorte").performClick()
        waitFor("Standorte")
        assertEquals("", app.source.value)

        compose.onNodeWithText("web01 Frankfurt").performClick()
        waitFor("Server ·")
        server.konto.removeSite("web01")
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput {
            down(Offset(centerX, top + 5f)); repeat(30) { moveBy(Offset(0f, 10f), 30) }; up()
        }
        until { app.source.value == "homelab" }
        waitFor("Proxmox ·")
    }
}
