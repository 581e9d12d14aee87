package org.synonia.proxdash

import android.app.Instrumentation
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.synonia.proxdash.stubs.Browser

class SignInTest : AppTestBase() {
    private fun deliver(s: ActivityScenario<MainActivity>, link: String) = s.onActivity {
        Instrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** J2: sign-in through the browser, sites loaded, the only site is the start target. */
    @Test fun signInOpensStartTarget() {
        server.konto.removeSite("web01")
        val s = launch()
        signIn(s)
        waitFor("Homelab Keller")
        assertTrue(app.konto.isSignedIn())
        assertEquals("homelab", app.source.value)
    }

    /** J2: a return for an older login is dropped silently; a refused login shows its error. */
    @Test fun foreignAndRefusedReturns() {
        val s = launch()
        tap("Los geht's")
        val alt = Browser.weiterleitung(Browser.geoeffnet()!!)
        tap("Los geht's")
        deliver(s, alt)
        until { !app.loginBusy.value }
        assertFalse(app.konto.isSignedIn())
        assertNull(app.loginError.value)

        server.konto.refuseLogin = "Konto gesperrt"
        s.onActivity { Browser.folgen(it) }
        waitFor("Konto gesperrt")
        assertFalse(app.signedIn.value)
        compose.onNodeWithText("Los geht's").assertIsDisplayed()
    }

    /** J4: signed in without a site: "Anderes Konto verwenden" logs out; the 5 s poll takes the first site that appears. */
    @Test fun connectScreenPollsAndLogsOut() {
        server.konto.standorte.clear()
        val s = launch()
        signIn(s)
        waitFor("Drei Schritte bis zum ersten Server")
        tap("Anderes Konto verwenden")
        waitFor("Los geht's")
        assertFalse(app.konto.isSignedIn())

        signIn(s)
        waitFor("Drei Schritte bis zum ersten Server")
        server.konto.addSite("neu", "Neuer Server", "vps")
        settle(5_500)
        waitFor("Neuer Server")
        assertEquals("neu", app.source.value)
    }
}
