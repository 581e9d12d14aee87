/*
 * Shows a button that restarts the given Dienst in the background, sharing Compose state with
 * RestartService to report progress.
 */
package org.synonia.proxdash

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RestartButton(
  private val restart: MutableState<Dienst?>,
  private val note: MutableState<Pair<String, Boolean>?>,
  private val scope: CoroutineScope,
  private val ctx: Context,
  private val app: App,
  private val quelle: MutableState<String>,
  private val dienst: Dienst,
  private val busy: MutableState<Boolean>,
) {
  @Composable fun Content() {
    TextButton(
        onClick = {
          restart.value = null
          busy.value = true
          note.value = "Starte neu …" to true
          scope.launch { RestartService(ctx, app, dienst, quelle, note, busy).run() }
        },
    ) { Text("Neu starten") }
  }
}
