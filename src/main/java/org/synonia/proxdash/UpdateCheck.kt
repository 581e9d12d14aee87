/*
 * Runs one update check: stores whether silent install is possible, requests install permission if
 * it is missing, otherwise looks for a newer version and downloads it, writing each stage into
 * upd.
 */
package org.synonia.proxdash

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal class UpdateCheck(
  private val ctx: Context,
  private val erlaubnis: () -> Unit,
  private val still: MutableState<Boolean>,
  private val upd: MutableState<String>,
) {
  suspend fun run() {
    try {
      still.value = Updater.canSilent(ctx)
      // Without permission only erlaubnis runs, and upd keeps its previous text.
      if (!Updater.mayInstall(ctx)) {
        erlaubnis()
        return
      }
      upd.value = "Suche …"
      val info = Updater.check()
      upd.value =
          if (info == null) {
            "Du hast die neueste Fassung."
          } else {
            upd.value = "Lade ${info.versionName} …"
            // Progress callbacks overwrite upd with the percentage until the outer assignment sets
            // the final text.
            Updater.downloadAndInstall(ctx, info) { pct ->
              upd.value = "Lade ${info.versionName} … $pct %"
            }
            "Installation von ${info.versionName} angestoßen"
          }
    } catch (e: CancellationException) {
      // Cancellation must propagate; other failures are shown to the user.
      throw e
    } catch (e: Exception) {
      upd.value = "Update fehlgeschlagen: ${e.message}"
    }
  }
}
