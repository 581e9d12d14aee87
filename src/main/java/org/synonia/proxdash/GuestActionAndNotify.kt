/*
 * Triggers a named action on a guest through the API and confirms it, or reports the failure, in a
 * snackbar.
 */
package org.synonia.proxdash

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState

internal suspend fun guestActionAndNotify(api: Api, g: Guest, act: String, snack: SnackbarHostState, refresh: MutableIntState) {
    try {
        api.action(g, act)
        snack.showSnackbar("${g.name}: $act ausgelöst")
        // The counter is bumped only on success, and only once the confirmation snackbar has been
        // dismissed.
        refresh.intValue++
    } catch (e: Exception) { snack.showSnackbar("Fehler: ${e.message}") }
}
