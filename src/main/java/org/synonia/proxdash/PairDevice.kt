/*
 * Both pairing routines run the pairing call and then onDone, report every failure except
 * cancellation into an error state, and clear busy in finally. The second one pairs the device key
 * for a tenant and maps known device key errors to specific messages.
 */
package org.synonia.proxdash

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Code and name are trimmed; onDone runs only on success, a cancellation is passed on, and busy always clears.
 */
suspend fun pairDevice(ctx: Context, onDone: () -> Unit, code: MutableState<String>, name: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
    try { getApp(ctx).auth.pair(code.value.trim(), name.value.trim()); onDone() }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) { error.value = e.message ?: e.toString() }
    finally { busy.value = false }
}

internal suspend fun pairDevice(
    app: App,
    tenant: String,
    code: String,
    name: String,
    onDone: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        app.deviceKey.pair(app.konto, tenant, code, name)
        onDone()
    } catch (e: CancellationException) {
        throw e
    } catch (e: DeviceKeyException) {
        // This matches on e.cause, so only a DeviceKeyError cause selects a specific text, and any
        // other cause gets the generic one.
        error.value = when (e.cause) {
            DeviceKeyError.biometryUnavailable ->
                "Am Handy ist keine Bildschirmsperre eingerichtet. In den Android-Einstellungen " +
                    "Fingerabdruck oder Geräte-PIN einrichten, danach erneut koppeln."
            DeviceKeyError.cancelled -> "Abgebrochen"
            else -> "Das Gerät ließ sich nicht koppeln"
        }
    } catch (e: Exception) {
        // An exception without a message still yields a readable fallback.
        error.value = e.message ?: "Koppeln hat nicht geklappt"
    } finally {
        busy.value = false
    }
}
