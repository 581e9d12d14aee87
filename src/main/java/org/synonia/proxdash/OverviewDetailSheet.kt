/*
 * Builds a service detail view and passes it callbacks that are null when an action must not be
 * offered: the site link needs a site, log and restart need own, and restart is also withheld
 * while busy. Restart asks for confirmation when the device key is paired for the current source,
 * and otherwise opens pairing.
 */
package org.synonia.proxdash

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

/** Überblick-Detailseite: Dienst-Detail mit Protokoll-Abruf und Neustart. */
@Composable
fun ColumnScope.OverviewDetailSheet(
    dienst: Dienst, schalter: Map<String, Boolean>, standort: KontoSite?, own: Boolean,
    log: MutableState<Pair<String, JobResult?>?>, scope: kotlinx.coroutines.CoroutineScope,
    app: App, quelle: MutableState<String>, restart: MutableState<Dienst?>,
    pairing: MutableState<Boolean>, ctx: Context, busy: MutableState<Boolean>,
    note: MutableState<Pair<String, Boolean>?>,
) {
    ServiceDetail(
        dienst, schalter["fernzugriff"] == true && schalter["zweitfaktor"] == true,
        standort?.let { s -> { openWeb(ctx, "/standort/${s.tenant}") } },
        if (!own) null else { { log.value = dienst.name to null; scope.launch { val r = try { runJob(app.konto, quelle.value,
            """{"art":"protokoll","dienst":${JsonPrimitive(dienst.name)},"zeilen":200}""") }
                catch (e: kotlinx.coroutines.CancellationException) { throw e }
                catch (e: Exception) { JobResult(true, fehler = e.message ?: "Fehler") }
                // A late result is dropped if the log was switched to another service in the
                // meantime.
                if (log.value?.first == dienst.name) log.value = dienst.name to r } } },
        if (!own || busy.value) null else { {
            // Für diese Quelle gekoppelt? Dann Neustart bestätigen, sonst Pairing
            if (app.deviceKey.paired(quelle.value)) restart.value = dienst else pairing.value = true
        } },
        note.value?.first, note.value?.second ?: true,
    )
}
