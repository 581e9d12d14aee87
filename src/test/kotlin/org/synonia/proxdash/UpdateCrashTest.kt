/*
 * Robolectric tests of the app's self-update and crash reporting. selfUpdate follows an update
 * from the fake update server through the download, a PackageInstaller session and the installer's
 * PENDING_USER_ACTION broadcast. It then uses a faked installed version to check the notice posted
 * after the update. crashReport lets an uncaught exception reach the crash handler, finds it on
 * the More screen, and pairs with the home backend so CrashReporter can send it and clear it.
 */
package org.synonia.proxdash

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.synonia.proxdash.stubs.Biometric

class UpdateCrashTest : AppTestBase() {
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Null when no notification with that id is showing.
     */
    private fun titel(id: Int) = nm.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    /** Newer version published -> check, download, PackageInstaller, confirmation, notice after the update. */
    @Test fun selfUpdate() {
        // Without install permission the updater would not create an install session.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        server.update.publish(2, "2.0")
        var fertig: Pair<Int, Boolean>? = null
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            // The callback runs on the main looper, so fertig is set only while until lets that
            // looper run.
            override fun onFinished(id: Int, success: Boolean) { fertig = id to success }
        }, Handler(Looper.getMainLooper()))
        demoMehr()
        tap("Nach Updates suchen")
        waitFor("Installation von 2.0 angestoßen")
        // Exactly one download shows that the check fetched the package only once.
        assertEquals(1, server.update.downloads.get())
        until { fertig != null }
        assertTrue(fertig!!.second)
        // The installer asks the user: status PENDING_USER_ACTION through the app's PendingIntent.
        val pi = PendingIntent.getBroadcast(app, fertig!!.first, Intent(app, InstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        // Delivers what the installer would send when it needs the user: PENDING_USER_ACTION with
        // the confirmation intent in EXTRA_INTENT.
        pi.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        shadowOf(Looper.getMainLooper()).idle()
        // Reads started activities until none are left, so the confirmation intent is found
        // wherever it falls in the list.
        val gestartet = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
        assertTrue(gestartet.toString(), "android.content.pm.action.CONFIRM_INSTALL" in gestartet)
        assertEquals("ProxDash-Update bereit", titel(42))
        // The next start runs the new version.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { longVersionCode = 2; versionName = "2.0" }
        Updater.notifyIfUpdated(app)
        assertEquals("ProxDash auf 2.0 aktualisiert", titel(43))
        app.getSystemService(NotificationManager::class.java).cancel(43)
        // A second call for the same version must not post the notice again, even after it was
        // dismissed.
        Updater.notifyIfUpdated(app)
        assertNull(titel(43))
    }

    /** A crash is kept, shown in More, and sent once the phone is paired with the home backend. */
    @Test fun crashReport() {
        // The exception goes unhandled on its own thread; join waits until the handler has stored
        // it.
        thread { throw IllegalStateException("Testabsturz") }.join()
        assertTrue(CrashReporter.pending(app)!!.contains("Testabsturz"))
        demoMehr()
        waitFor("Letzter Absturz"); waitFor("IllegalStateException: Testabsturz")
        // Biometrics are reported as unavailable, and pairing with the home backend must still
        // succeed.
        Biometric.verfuegbar(app, an = false)
        runBlocking { withTimeout(20_000) { app.auth.pair(server.heim.code, "Testhandy") } }
        CrashReporter.sendPending(app)
        until { server.heim.crashReports.any { "Testabsturz" in it } }
        // The stored crash is cleared only after it has been sent.
        until { CrashReporter.pending(app) == null }
    }
}
