/*
 * Tests the app lock and the first-run screens. A locked start hides the welcome and sets
 * FLAG_SECURE until the prompt is confirmed, and it locks again after a long enough pause. The
 * intro closes on its own, then the eight-stop tour runs and is reported as seen at the account.
 */
package org.synonia.proxdash

import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.synonia.proxdash.stubs.Biometric

class LockTourTest : AppTestBase() {
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = false).fetchSemanticsNodes().size

    /**
     * Sends the activity to the background, advances the main looper's clock by sec seconds, and
     * brings it back.
     */
    private fun away(s: ActivityScenario<MainActivity>, sec: Long) {
        s.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))
        s.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    /** Locked with FLAG_SECURE until the prompt succeeds; a short pause keeps it open, a pause past the timeout locks. */
    @Test fun lockUntilPromptAndAfterTimeout() {
        LockSettings.setEnabled(app, true)
        Biometric.verfuegbar(app)
        val s = launch()
        waitFor("ProxDash ist gesperrt")
        assertEquals(0, count("Mit Google anmelden"))
        s.onActivity {
            assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
            Biometric.bestaetigen(it)
        }
        waitFor("Mit Google anmelden")
        away(s, 10)
        assertFalse(app.locked.value)
        // After 31 s in the background the lock returns, while 10 s did not bring it back.
        away(s, 31)
        waitFor("ProxDash ist gesperrt")
        assertEquals(0, count("Mit Google anmelden"))
    }

    /** The intro covers a fresh start and closes; the tour runs over its stops and marks "app" seen at the account. */
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun introAndTour() {
        server.konto.removeSite("web01")
        val s = ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeBy(500)
        // Half a second in, the intro text shows twice; after settle it shows once, so the intro
        // has closed.
        assertEquals(2, count("Meldungen sofort aufs Handy"))
        settle()
        assertEquals(1, count("Meldungen sofort aufs Handy"))

        signIn(s)
        waitFor("1 von 8", substring = false)
        // Each Weiter moves to the next stop, with exactly one matching step label.
        for (k in 2..8) {
            tap("Weiter")
            assertEquals(1, count("$k von 8"))
        }
        tap("Fertig")
        until { "app" in server.konto.gesehen }
        assertEquals(0, count("8 von 8"))
    }
}
