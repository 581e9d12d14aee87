/*
 * Starts a server maintenance job and reports the outcome through the caller's Compose states: an
 * error text, the rebooting flag, or the result marked as running. busy is cleared in every case,
 * even on cancellation.
 */
package org.synonia.proxdash

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.CancellationException

internal suspend fun maintenanceRun(
    ctx: Context,
    app: App,
    tenant: String,
    reboot: Boolean,
    error: MutableState<String?>,
    rebooting: MutableState<Boolean>,
    run: MutableState<JobResult?>,
    busy: MutableState<Boolean>,
) {
    try {
        // If the context is not a FragmentActivity, the cast fails and the generic handler below
        // shows its message.
        val activity = ctx as FragmentActivity
        val r = maintainServer(activity, app.konto, app.deviceKey, tenant, reboot)
        when {
            // A blank server error text falls back to a generic rejection message.
            !r.ok -> error.value = r.fehler.ifBlank { "Der Auftrag wurde abgelehnt" }
            reboot -> rebooting.value = true
            else -> run.value = r.copy(zustand = "laeuft")
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as an error.
        throw e
    } catch (e: DeviceKeyException) {
        error.value = when (e.cause) {
            DeviceKeyError.cancelled -> "Abgebrochen"
            DeviceKeyError.lockedOut -> "Zu viele Fehlversuche – später erneut versuchen oder am Server prüfen."
            else -> "Dieses Gerät ist nicht mehr gekoppelt – jetzt neu koppeln."
        }
    } catch (e: Exception) {
        error.value = e.message ?: "Fehler"
    } finally {
        busy.value = false
    }
}
