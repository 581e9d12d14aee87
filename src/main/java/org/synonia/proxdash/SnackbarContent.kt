/*
 * Shows a snackbar host bound to the given SnackbarHostState, so messages posted to that state
 * appear here.
 */
package org.synonia.proxdash

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

/** Meldungsleiste mit dem vorbereiteten Meldungshalter. */
class SnackbarContent(
    private val snack: SnackbarHostState,
) {
    @Composable
    operator fun invoke() {
        SnackbarHost(snack)
    }
}
