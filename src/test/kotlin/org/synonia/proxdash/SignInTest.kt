package org.synonia.proxdash

import android.app.Instrumentation
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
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

    /** Sign-in through the browser; Welcome stays busy until the sites are in (no Connect screen, which would pick
     *  a site of its own); with two sites the start target is the site list, where a picked site stays open. */
    @Test fun signInOpensStartTarget() {
        val s = launch()
        tap("Mit Google anmelden")
        // Signed in without sites, Root would show the Connect screen.
        var connect = false
        val h = Snapshot.registerApplyObserver { _, _ -> connect = connect || app.signedIn.value && app.sites.value.isEmpty() }
        synchronized(server.konto) { // the stand-in redeems the login code under this lock: the login waits for it
            s.onActivity { Browser.folgen(it) }
            waitFor("Anmeldung wird abgeschlossen …")
        }
        until { !app.loginBusy.value }
        h.dispose()
        assertFalse(connect)
        assertTrue(app.konto.isSignedIn())
        assertEquals("", app.source.value)
        tap("Homelab Keller")
        waitFor("Proxmox ·")
        settle(6_000)
        assertEquals("homelab", app.source.value)
    }

    /** A return for an older login is dropped silently; a refused login shows its error. */
    @Test fun foreignAndRefusedReturns() {
        val s = launch()
        tap("Mit Google anmelden")
        val alt = Browser.weiterleitung(Browser.geoeffnet()!!)
        tap("Mit Google anmelden")
        deliver(s, alt)
        until { !app.loginBusy.value }
        assertFalse(app.konto.isSignedIn())
        assertNull(app.loginError.value)

        server.konto.refuseLogin = "Konto gesperrt"
        s.onActivity { Browser.folgen(it) }
        waitFor("Konto gesperrt")
        assertFalse(app.signedIn.value)
        compose.onNodeWithText("Mit Google anmelden").assertIsDisplayed()
    }

    /** Signed in without a site: "Anderes Konto verwenden" logs out; the 5 s poll takes the first site that appears. */
    @Test fun connectScreenPollsAndLogsOut() {
        server.konto.standorte.clear()
        val s = launch()
        signIn(s)
        waitFor("Drei Schritte bis zum ersten Server")
        tap("Anderes Konto verwenden")
        waitFor("Mit Google anmelden")
        assertFalse(app.konto.isSignedIn())

        signIn(s)
        waitFor("Drei Schritte bis zum ersten Server")
        server.konto.addSite("neu", "Neuer Server", "vps")
        settle(5_500)
        waitFor("Neuer Server")
        assertEquals("neu", app.source.value)
    }
}
