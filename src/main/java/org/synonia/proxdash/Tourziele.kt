package org.synonia.proxdash

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/**
 * Merkt sich, wo auf dem Bildschirm jedes Tourziel steht
 * (Ziel-ID → gemessenes Rechteck).
 */
class Tourziele {
  /**
   * A snapshot map, so readers recompose whenever a target's measured rectangle is added or
   * changes.
   */
  val orte: SnapshotStateMap<String, Rect> = mutableStateMapOf()
}
