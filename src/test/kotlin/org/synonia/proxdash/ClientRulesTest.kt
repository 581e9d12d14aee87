/*
 * Unit checks of the client-side rules. A CloudClient subclass with fixed rows and snapshots
 * counts its loads, which pins down the snapshot cache lifetime and how history rows become chart
 * series. Plain functions decide alert grouping, alert targets and backup problem counts.
 * PollRulesTest drives pollLoad directly in a hand-built ProduceStateScope, so a refresh and a
 * failing load can be watched without a composition.
 */
package org.synonia.proxdash

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class ClientRulesTest {
    /**
     * Serves snaps from load and counts each call in loads; it returns the same rows for any
     * history range, and snaps can be swapped for an empty map mid-test.
     */
    private class Client(val rows: List<JsonObject>, var snaps: Map<String, String> = mapOf("x" to "1")) : CloudClient() {
        var loads = 0
        override val label = "web"
        override val art = "vps"
        override fun load() = snaps.also { loads++ }
        override fun loadHistory(since: Long) = rows
    }

    private fun row(vararg p: Pair<String, Number>) = JsonObject(p.associate { it.first to JsonPrimitive(it.second) })

    @Test fun snapshotCache() = runBlocking {
        val c = Client(emptyList())
        c.snapshots(); c.snapshots()
        assertEquals(1, c.loads)
        c.snapshots(force = true)
        assertEquals(2, c.loads)
        // Backdating the private cacheAt by 8001 ms makes the next plain call reload, so a buffer
        // that old counts as stale.
        CloudClient::class.java.getDeclaredField("cacheAt").apply { isAccessible = true }.set(c, System.currentTimeMillis() - 8_001)
        c.snapshots()
        assertEquals(3, c.loads)
        c.snaps = emptyMap()
        c.snapshots(true); c.snapshots()
        assertEquals(5, c.loads) // an empty buffer is always reloaded
    }

    @Test fun historySeries() = runBlocking {
        // The third row has no t and is dropped from every series; the second lacks mem, so RAM
        // gets one point against CPU's two.
        val c = Client(listOf(row("t" to 1, "cpu" to 5, "mem" to 7), row("t" to 2, "cpu" to 6), row("cpu" to 9, "mem" to 1), row("t" to 3, "running" to 4)))
        val cpu = c.history("cpu", 3600)
        assertEquals(listOf("CPU" to listOf(listOf(1.0, 5.0), listOf(2.0, 6.0)), "RAM" to listOf(listOf(1.0, 7.0))),
            cpu.series.map { it.label to it.points })
        val running = c.history("running", 3600)
        assertEquals("Laufende Container" to listOf(listOf(3.0, 4.0)), running.title to running.series.single().points)
        assertEquals(emptyList<ChartSeries>(), c.history("gibtsnicht", 3600).series)
    }

    @Test fun alertGroups() {
        val a = CloudAlert("warn", "Dienst nginx fehlgeschlagen")
        val b = CloudAlert("warn", "Backup vm/150 älter als 36 h")
        val c = CloudAlert("crit", "Dienst redis-server fehlgeschlagen")
        val d = CloudAlert("info", "Platte voll")
        val e = CloudAlert("info", "Platte voll")
        // Both failed-service alerts join one named group, warn and crit alike, placed where the
        // first of them stood; every other alert gets its own unnamed group, even two identical
        // ones.
        assertEquals(listOf(AlertGroup("Dienste fehlgeschlagen", listOf(a, c)), AlertGroup(null, listOf(b)),
            AlertGroup(null, listOf(d)), AlertGroup(null, listOf(e))), groupAlerts(listOf(a, b, c, d, e)))
        assertEquals(listOf("crit", "warn", "info"), listOf(listOf(a, c, d), listOf(d, a), listOf(d)).map(::worstSev))
        assertEquals("redis-server", alertService(c.msg))
    }

    @Test fun alertTargets() {
        // Pairs the target for the true flag with the target for false: package and container
        // alerts map only with true, backup and guest alerts only with false, service and storage
        // alerts with both, and an unmatched text with neither.
        fun t(msg: String) = alertTarget(msg, true) to alertTarget(msg, false)
        assertEquals(AlertTarget.SERVICE to AlertTarget.SERVICE, t("Dienst redis-server fehlgeschlagen"))
        assertEquals(AlertTarget.PACKAGES to null, t("3 Sicherheitsaktualisierungen offen"))
        assertEquals(null to AlertTarget.BACKUP, t("Backup vm/150 älter als 36 h"))
        assertEquals(AlertTarget.CONTAINERS to null, t("Container app-web krank"))
        assertEquals(AlertTarget.STORAGE to AlertTarget.STORAGE, t("/ 88 % voll"))
        assertEquals(null to AlertTarget.GUESTS, t("CT 101 gestoppt"))
        assertEquals(null to null, t("Alles ruhig"))
    }

    /** (stale, failed) as Api.backup and the backup card read it; a failed group counts only as failed. */
    @Test fun backupRules() {
        val now = 1_000_000L
        // One second past 36 h counts as stale, but ct/4 at exactly 36 h does not; vm/1 is old yet
        // counted only as failed, giving 2 stale and 1 failed.
        val old = now - 36 * 3600 - 1
        val groups = listOf(PbsGroup("vm/1", last = old, verify = "failed"), PbsGroup("vm/2", last = old, verify = "ok"),
            PbsGroup("ct/3", last = old), PbsGroup("ct/4", last = now - 36 * 3600, verify = "ok"))
        assertEquals(2 to 1, backupProblems(groups, now))
        assertEquals(0 to 0, backupProblems(emptyList(), now))
    }
}

/** In the sandbox: outside it a coroutine's recovered exception loads android.os.Build and breaks later Robolectric tests. */
@RunWith(RobolectricTestRunner::class)
class PollRulesTest {
    /** pollLoad: a refresh reloads at once; a failed load keeps the last data and shows the error. */
    @Test fun pollKeepsLastData() = runBlocking {
        val state = mutableStateOf(Load<Int>())
        val refresh = mutableIntStateOf(0)
        var n = 0
        // The producer returns 7 on its first call and throws on every later one; the 60 s
        // interval keeps a second load from starting within the timeouts unless refresh asks for
        // it.
        val job = launch {
            // A minimal ProduceStateScope: value reads and writes go to state, coroutines run in
            // the runBlocking scope, and awaitDispose suspends until the job is cancelled.
            object : ProduceStateScope<Load<Int>>, MutableState<Load<Int>> by state, CoroutineScope by this {
                override suspend fun awaitDispose(onDispose: () -> Unit): Nothing = awaitCancellation()
            }.pollLoad(refresh, 60_000) { if (++n == 1) 7 else error("Agent weg") }
        }
        withTimeout(5_000) { while (n < 1) delay(5) }
        assertEquals(Load(7, null, false), state.value)
        refresh.intValue = 1
        // Pushes the write to snapshot observers outside a composition, so pollLoad sees the
        // changed refresh and loads again.
        Snapshot.sendApplyNotifications()
        withTimeout(5_000) { while (n < 2) delay(5) }
        assertEquals(Load(7, "Agent weg", false), state.value)
        job.cancel()
    }
}
