/*
 * Picks the maintenance button's label from its state, in German, so the text always matches what
 * a press would do.
 */
package org.synonia.proxdash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.MaintenanceButtonText(
    busy: MutableState<Boolean>,
    reboot: Boolean,
    run: MutableState<JobResult?>,
) {
    // The first matching case wins: busy beats reboot, and reboot beats an earlier stored run.
    val label = when {
        busy.value -> "Wird gestartet …"
        reboot -> "Neu starten"
        run.value != null -> "Noch einmal einspielen"
        else -> "Einspielen"
    }
    Text(label)
}
