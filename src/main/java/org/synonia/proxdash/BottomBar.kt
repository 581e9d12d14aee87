/*
 * Renders the footer, clamping the stored tab index to the last tab and writing each tapped index
 * straight back into the shared tab state.
 */
package org.synonia.proxdash

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

/** Fußleiste mit dem vorbereiteten Tab-Zustand. */
class BottomBar(
    private val reiter: List<Reiter>,
    private val tab: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        Fussleiste(
            reiter, minOf(tab.intValue, reiter.lastIndex),
            remember(tab) { { i: Int -> tab.intValue = i } },
        )
    }
}
