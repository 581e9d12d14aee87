/*
 * Starts a backup through the API and reports either the start result or any exception in a
 * snackbar.
 */
package org.synonia.proxdash

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState

internal suspend fun backupRunAndNotify(api: Api, snack: SnackbarHostState, refresh: MutableIntState) {
    try {
        val r = api.backupRun()
        snack.showSnackbar(if (r.gestartet) "Backup gestartet" else "Nicht gestartet: ${r.grund ?: r.meldung}")
        // This runs only after a successful call and after the snackbar is dismissed, because
        // showSnackbar suspends until then.
        refresh.intValue++
    } catch (e: Exception) { snack.showSnackbar("Fehler: ${e.message}") }
}
