/*
 * Binds a Toggle to the sperreAn flag and the sperre action.
 */
package org.synonia.proxdash

import androidx.compose.runtime.Composable

@Composable
internal fun MehrSperreToggle(d: MehrDaten, a: MehrAktionen) {
    Toggle(d.sperreAn, a.sperre)
}
