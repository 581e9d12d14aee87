package org.synonia.proxdash

import android.util.Base64
import android.webkit.JavascriptInterface
import kotlinx.coroutines.CompletableDeferred

/** JS<->native bridge for the terminal. Input arrives as base64. [ctrl] is a
 *  modifier latch: the next single letter or one of [ \ ] ^ _ is turned into a
 *  Ctrl control code, and [onCtrlUsed] is invoked when that fires. */
internal class TerminalBridge(
    private val session: TerminalSession,
    private val ready: CompletableDeferred<Pair<Int, Int>>,
) {
    @Volatile
    var ctrl: Boolean = false

    /** Called when the Ctrl latch is consumed. */
    var onCtrlUsed: () -> Unit = {}

    @JavascriptInterface
    fun ready(cols: Int, rows: Int) {
        ready.complete(cols to rows)
    }

    @JavascriptInterface
    fun size(cols: Int, rows: Int) {
        // Resizes that arrive before the first ready call are dropped.
        if (ready.isCompleted) session.resize(cols, rows)
    }

    @JavascriptInterface
    fun input(data: String) {
        var bytes = try {
            Base64.decode(data, Base64.DEFAULT)
        } catch (_: Exception) {
            return
        }
        // Only single-byte input is converted; longer input is sent unchanged and leaves the latch
        // set.
        if (ctrl && bytes.size == 1) {
            val c = bytes[0].toInt().toChar()
            if (c.isLetter()) {
                // Masking keeps the low five bits, so 'c' (0x63) becomes 0x03, which is Ctrl-C.
                bytes = byteArrayOf((bytes[0].toInt() and 0x1f).toByte())
                ctrl = false
                onCtrlUsed()
            } else if (bytes[0] in 91..95) { // [ \ ] ^ _
                // '[' (0x5b) becomes 0x1b, the escape code.
                bytes = byteArrayOf((bytes[0].toInt() and 0x1f).toByte())
                ctrl = false
                onCtrlUsed()
            }
        }
        session.send(bytes)
    }
}
