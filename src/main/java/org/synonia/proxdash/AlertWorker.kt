package org.synonia.proxdash

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hintergrund-Poller: holt die bestehenden Meldungen aller Sites des Kontos ab.
 *  Laeuft nur, solange Push aktiv ist UND das Konto angemeldet ist. Trifft eine
 *  bisher unbekannte Meldung ein, wird eine Benachrichtigung ausgeloest
 *  (Dedup pro Meldungstext je Tenant unter "seen:<tenant>" in SharedPreferences "push";
 *  beim ersten Lauf je Tenant wird nur gemerkt, nicht benachrichtigt). */
class AlertWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val prefs = ctx.getSharedPreferences("push", Context.MODE_PRIVATE)
        // Checked before any account or network access; a disabled push ends as success, not
        // retry.
        if (!Push.enabled(ctx)) return@withContext Result.success()
        val app = getApp(ctx)
        if (!app.konto.isSignedIn()) return@withContext Result.success()
        // If the site list fails, the run still reports success, so this run is not retried.
        val sites = try { app.konto.sites() } catch (e: Exception) { return@withContext Result.success() }

        // Zahlen durch # ersetzen, damit sich nur in Werten aendernde Meldungen nicht erneut melden.
        val keyOf = { raw: String -> raw.replace(Regex("\\d+([.,]\\d+)?"), "#") }

        for (st in sites) {
            // A tenant whose alerts fail to load is skipped and keeps its stored set.
            val alerts = try { KontoClient(app.konto, st).alerts() } catch (e: Exception) { continue }
            try {
                val k = "seen:${st.tenant}"
                val known = prefs.getStringSet(k, emptySet()) ?: emptySet()
                // Example: "CPU 91,5 %" and "CPU 88 %" both become "CPU # %", so only the first
                // one notifies.
                val fresh = alerts.filter { keyOf(it.msg) !in known }
                if (fresh.isNotEmpty() && prefs.contains(k)) {
                    val sev = when {
                        fresh.any { it.sev == "crit" } -> "crit"
                        fresh.any { it.sev == "warn" } -> "warn"
                        else -> "info"
                    }
                    val prefix = when (sev) { "crit" -> " – kritisch"; "warn" -> " – Warnung"; else -> "" }
                    val body = fresh.joinToString(" · ") { it.msg }
                    // The id depends only on the tenant, so it is the same on every run.
                    Push.notify(ctx, "poll:${st.tenant}".hashCode(), st.label + prefix, body, sev, fresh.map { it.msg })
                }
                // The stored set is replaced, not merged, so an alert that clears and returns
                // notifies again.
                prefs.edit().putStringSet(k, alerts.map { keyOf(it.msg) }.toSet()).apply()
            } catch (e: Exception) { /* ein Tenant bricht den Lauf nicht ab */ }
        }
        Result.success()
    }
}
