/*
 * Shows the confirm label "Ja", red for the stop action and orange for any other action.
 */
package org.synonia.proxdash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.GuestsTabActionLabel(act: String) {
    Text("Ja", color = if (act == "stop") red else orange)
}
