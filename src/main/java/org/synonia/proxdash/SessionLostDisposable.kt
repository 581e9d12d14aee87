/*
 * Removes the listener from the auth's session-lost listeners when the Compose DisposableEffect is
 * disposed.
 */
package org.synonia.proxdash

import androidx.compose.runtime.DisposableEffectResult

class SessionLostDisposable(private val auth: DeviceAuth, private val listener: () -> Unit) : DisposableEffectResult {
    override fun dispose() { auth.sessionLostListeners.remove(listener) }
}
