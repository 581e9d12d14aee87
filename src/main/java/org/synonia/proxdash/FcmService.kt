/*
 * Handles Firebase Cloud Messaging events: a new token is passed on to Push as an endpoint, and
 * each incoming message is either processed directly or deferred to a background worker.
 */
package org.synonia.proxdash

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Google-Push: Payload (b) wird direkt verarbeitet, ohne Payload wird der AlertWorker gestartet. */
class FcmService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // The token is forwarded only while push is enabled and the account is signed in;
        // otherwise the new token is dropped.
        if (Push.enabled(applicationContext) && applicationContext.app.konto.isSignedIn())
            Push.syncEndpoint(applicationContext, "fcm:$token")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val b = message.data["b"]
        // toByteArray encodes the string as UTF-8, so Push.handle receives the UTF-8 bytes of b.
        if (b != null) Push.handle(applicationContext, b.toByteArray())
        else WorkManager.getInstance(applicationContext)
            .enqueue(OneTimeWorkRequest.Builder(AlertWorker::class.java).build())
    }
}
