/*
 * Shows a save confirmation snackbar, adding a request to sign in again when anders is true.
 */
package org.synonia.proxdash

import androidx.compose.material3.SnackbarHostState

internal class ShowSavedSnackbar(private val snack: SnackbarHostState, private val anders: Boolean) {
  suspend fun run() {
    snack.showSnackbar(if (anders) "Gespeichert – bitte neu anmelden" else "Gespeichert")
  }
}
