/*
 * Binds a Toggle to the pushAn flag and the push action.
 */
package org.synonia.proxdash

import androidx.compose.runtime.Composable

@Composable
internal fun MehrPushToggle(d: MehrDaten, a: MehrAktionen) {
    Toggle(d.pushAn, a.push)
}
