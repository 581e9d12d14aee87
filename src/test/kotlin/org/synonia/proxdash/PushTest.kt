/*
 * Robolectric tests of how the app turns server alerts into notifications: UnifiedPush through a
 * stubbed distributor, Firebase, and WorkManager polling with AlertWorker as the fallback. Each
 * test acts on the app, the fake server's konto and the NotificationManager shadow. It then checks
 * the "push" shared preferences, whose "status" and "seen:<site>" keys hold what the push code
 * chose and remembered. freshWorkManager runs before every test, because WorkManager keeps its
 * instance in static fields across tests.
 */
package org.synonia.proxdash

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.synonia.proxdash.stubs.PushDistributor

class PushTest : AppTestBase() {
    /**
     * A getter, not a stored value, so every read takes the shadow of the current test's App
     * rather than one from an earlier test.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Returns null until the push setup has written a status; setupPicksWay compares the exact
     * German texts.
     */
    private fun status() = app.getSharedPreferences("push", Context.MODE_PRIVATE).getString("status", null)

    /** WorkManager is a process singleton; each test here has a new App. */
    @Before fun freshWorkManager() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        // Clearing both static fields makes the next WorkManager.getInstance(app) build a new
        // instance for this test's App; otherwise the instance bound to an earlier App would be
        // reused.
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    /** UnifiedPush chosen, endpoint synced, a message becomes a notification, push off unregisters. */
    @Test fun unifiedPush() {
        // The distributor is installed before the More screen opens, so the status line can name
        // it.
        PushDistributor.distributorInstallieren()
        kontoMehr()
        waitFor("UnifiedPush über ${PushDistributor.NTFY}")
        PushDistributor.upEndpunkt("https://ntfy.example/up/abc")
        // Registration is asynchronous; the server must end up with exactly this one endpoint, so
        // a duplicate registration would fail the test.
        until { server.konto.pushEndpoints == listOf("https://ntfy.example/up/abc") }
        // single() is read right after the call with no waiting, so the message has to be shown as
        // a notification before upNachricht returns.
        PushDistributor.upNachricht(server.konto.pushNachricht("homelab"))
        val n = nm.allNotifications.single()
        assertEquals("Homelab Keller", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("1 Sicherheitsaktualisierung offen"))
        // The first toggleable node on the More screen is taken to be the push switch; a reordered
        // screen would click a different control.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        waitFor("aus", substring = false)
        // Switching push off must also remove the endpoint on the server, not only change the
        // label.
        until { server.konto.pushEndpoints.isEmpty() }
    }

    /**
     * Blocks on the future; the list is empty when nothing was ever enqueued under that unique
     * name.
     */
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /** Without distributor or Google: polling; with Google: Firebase (its message notifies); a distributor wins over both. */
    @Test fun setupPicksWay() {
        // A fresh App has neither a distributor nor Google services, so setup falls back to
        // polling under the unique work name "alerts".
        Push.setup(app)
        assertEquals("kein Push-Dienst – Abfrage alle 15 min", status())
        assertEquals(WorkInfo.State.ENQUEUED, work("alerts").single().state)
        // commit() writes synchronously, so Push.firebase on the next line already sees the
        // settings.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("fcm_app_id", "1:123456789012:android:0123456789abcdef")
            .putString("fcm_api_key", "AIzaSyA-test-key-000000000000000000000").putString("fcm_project_id", "proxdash-test")
            .putString("fcm_sender_id", "123456789012").commit()
        Push.firebase(app)
        PushDistributor.playDiensteInstallieren()
        Push.setup(app)
        assertTrue(status()!!.startsWith("Google-Push"))
        // The same payload bytes used for UnifiedPush, passed as a String, must produce the same
        // notification title.
        PushDistributor.fcmNachricht(server.konto.pushNachricht("homelab").decodeToString())
        assertEquals("Homelab Keller", nm.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        PushDistributor.distributorInstallieren()
        // Once a distributor is present it wins over Google; the polling work from the first setup
        // must be cancelled.
        Push.setup(app)
        assertEquals("UnifiedPush über ${PushDistributor.NTFY}", status())
        assertTrue(work("alerts").all { it.state == WorkInfo.State.CANCELLED })
    }

    private fun poll() {
        val wm = WorkManager.getInstance(app)
        // Runs AlertWorker once on demand rather than waiting for the periodic "alerts" work.
        val r = OneTimeWorkRequest.from(AlertWorker::class.java)
        wm.enqueue(r)
        // 15_000 is passed to until as a longer limit than its default, because a worker run can
        // be slow.
        until(15_000) { wm.getWorkInfoById(r.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }

    /** AlertWorker: first run only remembers (numbers masked); a new alert notifies; a returning one again. */
    @Test fun alertWorkerDedup() {
        runBlocking { app.konto.finish(rueckkehr()) }
        poll()
        assertTrue(nm.allNotifications.isEmpty())
        // After the first run, the alerts already present are stored under "seen:web01" with their
        // numbers masked as "#". A changing value such as a percentage therefore still matches the
        // remembered text.
        val seen = app.getSharedPreferences("push", Context.MODE_PRIVATE).getStringSet("seen:web01", null)!!
        assertTrue(seen.toString(), "/ # % voll" in seen && "# Sicherheitsaktualisierungen offen" in seen)
        // A second run with unchanged data finds every alert in the seen set and posts nothing.
        poll()
        assertTrue(nm.allNotifications.isEmpty())
        val dienst = server.konto.site("homelab").knoten.einheiten.first()
        // Marking the fake server's first unit as failed raises a new critical alert, which the
        // title marks with " – kritisch".
        dienst.aktiv = "failed"
        poll()
        val n = nm.allNotifications.single()
        assertEquals("Homelab Keller – kritisch", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Dienst pveproxy fehlgeschlagen", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Clearing the notifications makes the later counts see only what the following runs post.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        dienst.aktiv = "active"
        // The unit has recovered, so the alert is gone and nothing is posted.
        poll()
        assertTrue(nm.allNotifications.isEmpty())
        dienst.aktiv = "failed"
        poll()
        // Exactly one notification again shows that the recovered run dropped the alert from the
        // seen set, so its return counts as new.
        assertEquals(1, nm.allNotifications.size)
    }
}
