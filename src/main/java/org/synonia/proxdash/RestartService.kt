/*
 * Restarts one service through restartService with the account, device key and current quelle,
 * then turns the result into a note whose Boolean marks success.
 */
package org.synonia.proxdash

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.CancellationException

internal class RestartService(
  private val ctx: Context,
  private val app: App,
  private val dienst: Dienst,
  private val quelle: MutableState<String>,
  private val note: MutableState<Pair<String, Boolean>?>,
  private val busy: MutableState<Boolean>,
) {
  suspend fun run() {
    try {
      // ctx must be a FragmentActivity, or the cast throws and the general catch shows an error
      // note.
      val r = restartService(ctx as FragmentActivity, app.konto, app.deviceKey, quelle.value, dienst.name)
      note.value =
          if (r.ok) {
            (if (r.zustand == "activating") "Neu gestartet – der Dienst fährt gerade hoch." else "Neu gestartet – der Dienst läuft.") to true
          } else {
            (if (r.fehler.isBlank()) "Der Neustart ist gescheitert" else r.fehler) to false
          }
    } catch (e: CancellationException) {
      // Cancellation must propagate; other failures are shown to the user.
      throw e
    } catch (e: Exception) {
      note.value = (e.message ?: "Fehler") to false
    }
    busy.value = false
  }
}
