package org.synonia.proxdash

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/** Zähler des Nachziehens (Wischen); der Hauptbereich stellt ihn bereit. */
val LocalRefresh = staticCompositionLocalOf<MutableIntState> { mutableIntStateOf(0) }

// Lädt alle [intervalMs] per [load] nach und sofort bei Nachziehen; ein neuer [key] beginnt von vorn.
@Composable
fun <T> poll(intervalMs: Long, key: Any?, load: suspend () -> T): Load<T> {
    val refresh = LocalRefresh.current
    val aktuell by rememberUpdatedState(load)
    return produceState(Load<T>(), key, refresh) { pollLoad(refresh, intervalMs) { aktuell() } }.value
}
