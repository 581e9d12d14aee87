/*
 * Sets busy during a refresh, holds it 350 ms longer after a success, and always clears it.
 */
package org.synonia.proxdash

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun refreshJob(onRefresh: suspend () -> Unit, busy: MutableState<Boolean>) {
    busy.value = true
    try { onRefresh(); delay(350) }
    finally { busy.value = false }
}
