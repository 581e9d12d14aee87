/*
 * Destroys the given WebView when its disposable effect leaves the composition.
 */
package org.synonia.proxdash

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposer(private val view: WebView) : DisposableEffectResult {
    override fun dispose() {
        view.destroy()
    }
}
