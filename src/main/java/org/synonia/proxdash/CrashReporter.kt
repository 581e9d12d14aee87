/*
 * Records an uncaught exception as a text report in the app's private files directory and can
 * later post it to the configured API. install wraps whatever default handler already exists, so
 * it belongs early in startup and is meant to run once. A crash overwrites crash.txt with app and
 * device details, the thread name and the stack trace, then passes the exception on to the
 * previous handler. pending reads the report if one exists. sendPending posts it on a daemon
 * thread and, only after a successful response, renames it to crash-sent.txt so it is not sent
 * again.
 */
package org.synonia.proxdash

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Speichert Abstürze samt Stack-Trace im app-privaten Speicher und kann sie an die API senden.
 */
object CrashReporter {
    private fun file(ctx: Context) = File(ctx.filesDir, "crash.txt")

    fun install(ctx: Context) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { th, ex ->
            try {
                val sw = StringWriter()
                ex.printStackTrace(PrintWriter(sw))
                // writeText replaces any earlier report, so only the latest crash is kept. A
                // failure while writing is swallowed so the previous handler is still reached.
                file(ctx).writeText(
                    "ProxDash 4.8.1 (31195516) · " +
                    "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) · " +
                    "${Build.MANUFACTURER} ${Build.MODEL}\nThread: ${th.name}\n\n$sw"
                )
            } catch (_: Exception) {}
            prev?.uncaughtException(th, ex)
        }
    }

    fun pending(ctx: Context): String? = file(ctx).takeIf { it.exists() }?.readText()

    /** Versucht den letzten Absturz an die gewählte API zu senden (best-effort). */
    fun sendPending(ctx: Context) {
        val f = file(ctx)
        if (!f.exists()) return
        val base = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("api_base", null) ?: "https://dashboard.example"
        thread(isDaemon = true) {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
                val req = Request.Builder()
                    .url(base.trimEnd('/') + "/v1/crash")
                    .post(f.readText().toRequestBody("text/plain".toMediaType()))
                    .build()
                val resp = client.newCall(req).execute()
                // On an unsuccessful response or an exception the file keeps its name, so the next
                // call tries again.
                if (resp.isSuccessful) f.renameTo(File(ctx.filesDir, "crash-sent.txt"))
                resp.close()
            } catch (_: Exception) {
                // best-effort: Datei bleibt erhalten
            }
        }
    }
}
