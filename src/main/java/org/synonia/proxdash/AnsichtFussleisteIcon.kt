/*
 * Draws the tab's icon at a fixed 23 dp and passes the tab's name as its content description for
 * accessibility.
 */
package org.synonia.proxdash

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Symbol eines Reiters in der Fußleiste.
internal class AnsichtFussleisteIcon(private val reiter: Reiter) {
    @Composable
    operator fun invoke() {
        Icon(reiter.zeichen, reiter.name, Modifier.size(23.dp))
    }
}
