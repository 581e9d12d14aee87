package org.synonia.proxdash

import android.app.Instrumentation
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.synonia.proxdash.stubs.Browser

/** The job tests that sign in through the account. */
abstract class KontoUiBase : AppTestBase() {
    /** Welcome "Los geht's", then the browser stand-in follows the opened address back into the app. */
    fun signIn(s: ActivityScenario<MainActivity>) {
        compose.onNodeWithText("Los geht's").performClick()
        s.onActivity { Browser.folgen(it) }
        until { !app.loginBusy.value }
    }
}

class SignInTest : KontoUiBase() {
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
        compose.onNodeWithText("Los geht's").performClick()
        val alt = Browser.weiterleitung(Browser.geoeffnet()!!)
        compose.onNodeWithText("Los geht's").performClick()
        deliver(s, alt)
        until { !app.loginBusy.value }
        assertFalse(app.konto.isSignedIn())
        assertNull(app.loginError.value)

        server.refuseLogin = "Konto gesperrt"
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
        compose.onNodeWithText("Anderes Konto verwenden").performScrollTo().performClick()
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
