/*
 * Walks the More tab of a signed-in account and checks each setting where it is stored: push, the
 * lock and its timeout, FLAG_SECURE on the window, and the dark look in the settings preferences.
 * It then runs the update check, the tour again and sign-out.
 */
package org.synonia.proxdash

import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.synonia.proxdash.stubs.Biometric

class MoreTabTest : AppTestBase() {
    /** Account, push off, app lock on with timeout, dark look, update check, tour again, logout. */
    @Test fun moreTab() {
        Biometric.verfuegbar(app)
        // The package manager reports that installs may be requested.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val s = kontoMehr()
        waitFor("Anna Beispiel"); waitFor("2 Standorte · 1 Einladung")
        // The first switch turns push off; the second turns the lock on.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        waitFor("aus", substring = false)
        assertFalse(Push.enabled(app))
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        tap("Dunkel"); tap("1 min")
        assertTrue(LockSettings.enabled(app))
        assertEquals(60, LockSettings.timeoutSec(app))
        // FLAG_SECURE is set on the running activity as soon as the lock is enabled.
        s.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) }
        assertEquals("dark", Look.mode)
        assertEquals("dark", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("look", null))
        compose.onNodeWithText("1.0").assertExists()
        tap("Nach Updates suchen"); waitFor("Du hast die neueste Fassung.")
        tap("Rundgang noch einmal"); tap("Überspringen")
        tap("Mehr"); tap("Abmelden")
        waitFor("Mit Google anmelden")
        assertFalse(app.konto.isSignedIn())
    }
}
