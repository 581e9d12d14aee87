package org.synonia.proxdash

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

// Lädt periodisch per [load]; bei Fehler bleiben die zuletzt bekannten Daten stehen.
// Ändert sich [refresh], wird sofort nachgeladen, sonst nach [intervalMs].
suspend fun <T> ProduceStateScope<Load<T>>.pollLoad(
    refresh: State<Int>,
    intervalMs: Long,
    load: suspend () -> T,
) {
    while (true) {
        // Read before loading, so a refresh during the load still triggers an immediate reload
        // afterwards.
        val seen = refresh.value
        value = try {
            Load(load(), null, false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Load(value.data, e.message ?: e.toString(), false)
        }
        // Ends early once refresh differs from seen; otherwise times out and polls again.
        withTimeoutOrNull(intervalMs) {
            snapshotFlow { refresh.value }.first { it != seen }
        }
    }
}
