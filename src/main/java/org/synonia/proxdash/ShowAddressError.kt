package org.synonia.proxdash

import androidx.compose.material3.SnackbarHostState

internal class ShowAddressError(private val snack: SnackbarHostState) {
  suspend fun run() {
    // Suspends until the snackbar is dismissed or times out.
    snack.showSnackbar("Die Adresse muss mit https:// beginnen")
  }
}
