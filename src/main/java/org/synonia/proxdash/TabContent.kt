/*
 * Maps a tab name to its screen; toTab reaches only OverviewTab, and snack reaches only GuestsTab
 * and BackupTab.
 */
package org.synonia.proxdash

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

/** Reiterinhalte mit vorbereitetem Namen, Reitersprung und Meldungshalter. */
class TabContent(
    private val name: String,
    private val toTab: (String) -> Unit,
    private val snack: SnackbarHostState,
) {
    @Composable
    operator fun invoke() {
        // Any name not listed falls through to BackupTab.
        when (name) {
            "Übersicht" -> OverviewTab(toTab)
            "Gäste" -> GuestsTab(snack)
            "Container" -> ContainerTab()
            "Verlauf" -> MonitorTab()
            else -> BackupTab(snack)
        }
    }
}
