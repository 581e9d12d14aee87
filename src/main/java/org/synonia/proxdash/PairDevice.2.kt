package org.synonia.proxdash

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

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
