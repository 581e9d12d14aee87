/*
 * Receives UnifiedPush callbacks and passes them to Push: new endpoint URLs are synced and message
 * content is handled. On registration failure or unregistration, a status text goes into the
 * private "push" preferences and periodic polling takes over.
 */
package org.synonia.proxdash

import android.content.Context
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

class PushServiceImpl : PushService() {
    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        // Only the endpoint URL is passed on; the instance name is ignored.
        Push.syncEndpoint(applicationContext, endpoint.url)
    }

    override fun onMessage(message: PushMessage, instance: String) {
        Push.handle(applicationContext, message.content)
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        // The status string is user-facing text.
        applicationContext.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
            .putString("status", "Registrierung fehlgeschlagen ($reason) – Abfrage alle 15 min").apply()
        Push.schedulePolling(applicationContext) // Fallback: zyklische Abfrage statt Push
    }

    override fun onUnregistered(instance: String) {
        applicationContext.getSharedPreferences("push", Context.MODE_PRIVATE).edit().remove("endpoint")
            .putString("status", "vom Distributor abgemeldet – Abfrage alle 15 min").apply()
        // Unlike the failure path, polling is scheduled here only while Push.enabled returns true.
        if (Push.enabled(applicationContext)) Push.schedulePolling(applicationContext)
    }
}
