package org.synonia.proxdash

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Aufgabenlog laden. Bei einem Fehler steht der in Zeile 1,
// damit der Aufrufer einheitlich eine Zeilenliste bekommt.
suspend fun loadTaskLog(
    api: Api,
    task: Task,
    state: MutableState<Pair<Task, List<String>>?>,
) {
    val lines = try {
        api.taskLog(task.upid).lines
    } catch (e: CancellationException) {
        // Cancellation is rethrown, not turned into an error line, so state stays unchanged when
        // the caller is cancelled.
        throw e
    } catch (e: Exception) {
        listOf("Fehler: ${e.message}")
    }
    state.value = task to lines
}
