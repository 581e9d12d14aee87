package org.synonia.proxdash

import androidx.compose.runtime.MutableIntState
import java.util.concurrent.CancellationException

/**
 * Nachziehen (Wischen): holt die Snapshots der Cloud neu, lädt bei Anmeldung
 * die Sites nach und zählt danach `refresh` hoch, auch wenn dabei ein Fehler auftrat.
 */
class RefreshAction(
    private val app: App,
    private val refresh: MutableIntState,
) {
    suspend operator fun invoke() {
        try {
            if (app.signedIn.value) app.refreshSites()
            // Without a cloud the snapshot reload is skipped.
            app.api.cloud?.snapshots(true)
        } catch (e: Exception) {
            // Abbruch durchreichen, andere Fehler übergehen.
            if (e is CancellationException) throw e
        }
        // This also runs after a swallowed error, so observers of `refresh` reload anyway.
        refresh.intValue += 1
    }
}
