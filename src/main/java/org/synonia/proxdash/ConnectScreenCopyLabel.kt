/*
 * Shows the copy button's label, switching to a confirmation text once the shared kopiert flag is
 * true.
 */
package org.synonia.proxdash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ConnectScreenCopyLabel(kopiert: MutableState<Boolean>) {
    Text(
        if (kopiert.value) "Kopiert ✓" else "Befehl kopieren",
        color = orange,
    )
}
