// Stand-in for: Google Play services (Firebase Cloud Messaging) and a UnifiedPush distributor app (e.g. ntfy).
// They are "installed" in Robolectric's package manager, so Push.setup finds them, and they call the app's
// FcmService / PushServiceImpl the way the real services do (new token/endpoint, incoming message).
package org.synonia.proxdash.stubs

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.synonia.proxdash.FcmService
import org.synonia.proxdash.PushServiceImpl
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

object PushDistributor {
    const val GMS = "com.google.android.gms"
    const val NTFY = "io.heckel.ntfy"

    private fun pm() = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    /** Google Play services present on the phone. */
    fun playDiensteInstallieren() = pm().installPackage(PackageInfo().apply { packageName = GMS })

    /** A UnifiedPush distributor app with its REGISTER receiver. */
    fun distributorInstallieren(pkg: String = NTFY) {
        pm().installPackage(PackageInfo().apply { packageName = pkg })
        val rx = ComponentName(pkg, "$pkg.up.RegisterReceiver")
        pm().addReceiverIfNotPresent(rx).exported = true  // the connector lists exported receivers only
        pm().addIntentFilterForReceiver(rx, IntentFilter("org.unifiedpush.android.distributor.REGISTER"))
    }

    // ── Firebase ────────────────────────────────────────────────────
    fun fcmToken(token: String) = fcm { it.onNewToken(token) }

    /** A data message; [b] is the PushAlert JSON, null for a bare wake-up message. */
    fun fcmNachricht(b: String?) = fcm { svc ->
        val m = RemoteMessage.Builder("proxdash@fcm.googleapis.com").setMessageId("m${System.nanoTime()}")
        if (b != null) m.addData("b", b)
        svc.onMessageReceived(m.build())
    }

    /** Firebase delivers on a worker thread of the service. */
    private fun fcm(block: (FcmService) -> Unit) {
        val c = Robolectric.buildService(FcmService::class.java).create()
        var fehler: Throwable? = null
        thread(name = "Firebase-Messaging-Intent-Handle") { try { block(c.get()) } catch (e: Throwable) { fehler = e } }.join()
        c.destroy()
        fehler?.let { throw it }
        shadowOf(Looper.getMainLooper()).idle()
    }

    // ── UnifiedPush ─────────────────────────────────────────────────
    fun upEndpunkt(url: String, instance: String = "default") = up { it.onNewEndpoint(PushEndpoint(url, null), instance) }

    fun upNachricht(bytes: ByteArray, instance: String = "default") = up { it.onMessage(PushMessage(bytes, true), instance) }

    fun upAbgemeldet(instance: String = "default") = up { it.onUnregistered(instance) }

    private fun up(block: (PushServiceImpl) -> Unit) {
        val c = Robolectric.buildService(PushServiceImpl::class.java).create()
        block(c.get())
        c.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
