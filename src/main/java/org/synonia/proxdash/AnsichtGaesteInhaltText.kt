package org.synonia.proxdash

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.sp

// Beschriftung einer Sortierwahl in der Gästeansicht.
internal class AnsichtGaesteInhaltText(
    private val index: Int,
    private val name: String,
    private val sortierung: MutableIntState,
) {
    /**
     * Labels read the shared state, so changing its intValue recomposes every label.
     */
    @Composable
    operator fun invoke() {
        // die gewählte Sortierung wird orange hervorgehoben
        Text(name, color = if (index == sortierung.intValue) orange else body,
            fontSize = 14.sp)
    }
}
