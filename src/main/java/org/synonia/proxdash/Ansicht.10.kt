package org.synonia.proxdash

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun uebersichtAlertAction(
    daten: UebersichtDaten,
    scope: CoroutineScope,
    storageReq: BringIntoViewRequester,
    packagesReq: BringIntoViewRequester,
    serviceReq: BringIntoViewRequester,
    ziel: AlertTarget,
    msg: String,
) {
    when (ziel) {
        // Weiter-Tabs — wie der Tab-Tap, direkt dorthin.
        AlertTarget.GUESTS -> daten.onTab("Gäste")
        AlertTarget.BACKUP -> daten.onTab("Sicherung")
        AlertTarget.CONTAINERS -> daten.onTab("Container")

        // Übersicht-intern: zur betroffenen Kachel springen.
        AlertTarget.STORAGE -> scope.launch { storageReq.bringIntoView() }

        AlertTarget.PACKAGES -> scope.launch { packagesReq.bringIntoView() }
        // Dienst-Alert öffnet das Detail des betroffenen Dienstes;
        // ohne Treffer zur Dienste-Kachel springen.
        AlertTarget.SERVICE -> {
            val name = alertService(msg)
            val treffer = daten.dienste
                ?.let { it.auffaellig + it.wache }
                ?.firstOrNull { it.name == name || it.name.removeSuffix(".service") == name }
            // With no match, or dienste null, this falls back to scrolling to the service tile.
            if (treffer != null) daten.onService(treffer)
            else scope.launch { serviceReq.bringIntoView() }
        }
    }
}

/**
 * Null if no series has this label or it has fewer than three points.
 */
private fun uebersichtTrend(daten: UebersichtDaten, label: String): List<List<Double>>? =
    daten.verlauf?.series?.firstOrNull { it.label == label }?.points
        ?.takeIf { it.size > 2 }

// Misst den Inhalt um `by` auf beiden Seiten breiter und zentriert ihn über die volle Breite.
fun Modifier.bleed(by: Dp): Modifier = this.layout { measurable, constraints ->
    val px = by.roundToPx()
    // Widens the max width by `by` on each side. For example, 300 px with px = 32 allows up to 364
    // px.
    val placeable = measurable.measure(
        constraints.copy(maxWidth = constraints.maxWidth + 2 * px),
    )
    // Reports only the parent's width, so siblings see no change. Placing at -px shifts the wider
    // content left by one margin, letting it overhang both edges equally.
    layout(constraints.maxWidth, placeable.height) { placeable.place(-px, 0) }
}

@Composable
fun Auswahl(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        color = if (selected) Ink else Leise,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        modifier = Modifier
            .clip(CircleShape)
            .background(
                if (selected) Orange.copy(alpha = 0.18f) else Flaeche,
            )
            .border(
                1.dp,
                if (selected) Orange.copy(alpha = 0.55f) else Linie,
                CircleShape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 8.dp),
    )
}
