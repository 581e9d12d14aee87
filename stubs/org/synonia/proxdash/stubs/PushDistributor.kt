// Stand-in for: Google Play services (Firebase Cloud Messaging) and a UnifiedPush distributor app (e.g. ntfy).
// They are "installed" in Robolectric's package manager, so Push.setup finds them, and they call the app's
// FcmService / PushServiceImpl the way the real services do (incoming message, new endpoint).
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
    /** A data message; [b] is the PushAlert JSON. Firebase delivers on a worker thread of the service. */
    fun fcmNachricht(b: String) {
        val c = Robolectric.buildService(FcmService::class.java).create()
        var fehler: Throwable? = null
        val m = RemoteMessage.Builder("proxdash@fcm.googleapis.com").setMessageId("m${System.nanoTime()}").addData("b", b).build()
        thread(name = "Firebase-Messaging-Intent-Handle") { try { c.get().onMessageReceived(m) } catch (e: Throwable) { fehler = e } }.join()
        c.destroy()
        fehler?.let { throw it }
        shadowOf(Looper.getMainLooper()).idle()
    }

    // ── UnifiedPush ─────────────────────────────────────────────────
    fun upEndpunkt(url: String, instance: String = "default") = up { it.onNewEndpoint(PushEndpoint(url, null), instance) }

    fun upNachricht(bytes: ByteArray, instance: String = "default") = up { it.onMessage(PushMessage(bytes, true), instance) }

    private fun up(block: (PushServiceImpl) -> Unit) {
        val c = Robolectric.buildService(PushServiceImpl::class.java).create()
        block(c.get())
        c.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
