/*
 * Draws a tab's label in the footer as one unwrapped line at 11 sp. The label is semi-bold only
 * when its own index equals the active index passed in.
 */
package org.synonia.proxdash

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// Beschriftung eines Reiters in der Fußleiste; der aktive Reiter wird halbfett gesetzt.
internal class AnsichtFussleisteText(
    private val reiter: Reiter,
    private val aktiv: Int,
    private val index: Int,
) {
    @Composable
    operator fun invoke() {
        Text(
            reiter.name,
            fontSize = 11.sp,
            fontWeight = if (aktiv == index) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Visible,
        )
    }
}
