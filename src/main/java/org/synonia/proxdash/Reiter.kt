/*
 * Immutable pairing of a name with a Compose ImageVector icon.
 */
package org.synonia.proxdash

import androidx.compose.ui.graphics.vector.ImageVector

data class Reiter(val name: String, val zeichen: ImageVector)
