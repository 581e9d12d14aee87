// Stand-in for: the terminal page (xterm.js) inside the console's WebView. It types through the app's JavaScript
// bridge "Android" (input with base64 bytes) from a bridge thread as the page would, and reads what the app
// writes back through evaluateJavascript("w('<base64>')") via Robolectric's ShadowWebView.
package org.synonia.proxdash.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

class TerminalPage(private val view: WebView) {
    private val shadow = shadowOf(view)
    /** The app's bridge object, as the page sees it. */
    val bridge: Any = shadow.getJavascriptInterface("Android") ?: error("the WebView has no Android bridge")
    private val screen = ByteArrayOutputStream()
    private var seen: String? = shadow.lastEvaluatedJavascript

    /** Keystrokes as term.onData delivers them (UTF-8, base64). */
    fun tippen(text: String) = js("input", Base64.getEncoder().encodeToString(text.toByteArray()))

    /** Everything the app has written to the terminal so far. */
    fun bildschirm(): String {
        pump()
        return screen.toString(Charsets.UTF_8)
    }

    // Runs the main looper task by task so that no w('…') call is missed between two reads.
    private fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        collect()
        while (!looper.isIdle) {
            looper.runOneTask()
            collect()
        }
    }

    private fun collect() {
        val js = shadow.lastEvaluatedJavascript ?: return
        if (js === seen) return
        seen = js
        val m = Regex("""^w\('([A-Za-z0-9+/=]*)'\)$""").find(js) ?: return
        screen.write(Base64.getDecoder().decode(m.groupValues[1]))
    }

    // The page reaches the bridge only through its @JavascriptInterface methods, on the WebView's bridge thread.
    private fun js(name: String, vararg args: Any) {
        val m = bridge.javaClass.methods.single { it.name == name && it.parameterCount == args.size }
        check(m.isAnnotationPresent(JavascriptInterface::class.java)) { "$name is not exposed to JavaScript" }
        var fehler: Throwable? = null
        thread(name = "JavaBridge") { try { m.invoke(bridge, *args) } catch (e: Throwable) { fehler = e } }.join()
        fehler?.let { throw it }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /** The console's WebView on [activity] (inside the Compose AndroidView). */
        fun finden(activity: Activity): TerminalPage {
            shadowOf(Looper.getMainLooper()).idle()
            fun suche(v: View): WebView? = v as? WebView
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { suche(g.getChildAt(it)) } }
            return TerminalPage(suche(activity.window.decorView) ?: error("no terminal WebView on screen"))
        }
    }
}
