/*
 * Springs an item's animated value to 1 after a delay that grows with its index, for staggered
 * intros.
 */
package org.synonia.proxdash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

internal suspend fun animateIntroItem(index: Int, a: Animatable<Float, AnimationVector1D>) {
    // Index 0 waits 120 ms and index 2 waits 2*110+120 = 340 ms.
    delay(index * 110L + 120L)
    a.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 260f))
}
