/*
 * Fills the body area. The tab index picks a tab name: "Mehr" shows MoreTab, and every other name
 * goes through a pull-to-refresh wrapper into TabContent. The shared refresh counter is raised by
 * RefreshAction and exposed to the tabs through LocalRefresh.
 */
package org.synonia.proxdash

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Hauptbereich mit den vorbereiteten Werten; `invoke(pad)` ist der Inhalt. */
class MainContent(
    private val reiter: List<Reiter>,
    private val onLogout: () -> Unit,
    private val onUnpair: () -> Unit,
    private val snack: SnackbarHostState,
    private val aktiv: KontoSite?,
    private val tab: MutableIntState,
    private val app: App,
    private val runde: MutableState<Boolean>,
    private val refresh: MutableIntState,
    private val toTab: (String) -> Unit,
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        Box(Modifier.padding(pad).fillMaxSize()) {
            // `minOf` mit `reiter.lastIndex` schützt vor einem veralteten
            // `tab`-Wert, wenn sich die Reiteranzahl geändert hat.
            val name = reiter[minOf(tab.intValue, reiter.lastIndex)].name
            if (name == "Mehr") {
                // `onMore` nur bei aktiver Site.
                MoreTab(
                    onLogout = onLogout, onUnpair = onUnpair, snack = snack,
                    onMore = if (aktiv != null) {
                        // Jumps to the first tab and sets runde; because it is remembered by tab
                        // alone, it keeps the runde it captured when first composed.
                        remember(tab) { { tab.intValue = 0; runde.value = true } }
                    } else null,
                )
            } else {
                // Keyed on app only, so the same RefreshAction is kept across recompositions while
                // app stays unchanged.
                val refreshAction = remember(app) { RefreshAction(app, refresh) }
                CompositionLocalProvider(LocalRefresh provides refresh) {
                    // A fresh TabContent is built on each recomposition and invoked at once.
                    Refreshable(onRefresh = refreshAction::invoke) { TabContent(name, toTab, snack).invoke() }
                }
            }
        }
    }
}
