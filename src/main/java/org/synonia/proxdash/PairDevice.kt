package org.synonia.proxdash

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Code and name are trimmed; onDone runs only on success, and busy always clears.
 */
suspend fun pairDevice(ctx: Context, onDone: () -> Unit, code: MutableState<String>, name: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
    try { getApp(ctx).auth.pair(code.value.trim(), name.value.trim()); onDone() }
    catch (e: Exception) { error.value = e.message ?: e.toString() }
    finally { busy.value = false }
}

private suspend fun pairDevice(
    app: App,
    tenant: String,
    code: String,
    name: String,
    onDone: () -> Unit,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        app.deviceKey.pair(app.konto, tenant, code, name)
        // Called only when pair returned without throwing.
        onDone()
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not shown as a pairing failure.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Koppeln hat nicht geklappt"
    } finally {
        busy.value = false
    }
}
