package org.synonia.proxdash

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Code and name are trimmed; onDone runs only on success, and busy always clears.
 */
suspend fun pairDevice(ctx: Context, onDone: () -> Unit, code: MutableState<String>, name: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
    try { getApp(ctx).auth.pair(code.value.trim(), name.value.trim()); onDone() }
    catch (e: Exception) { error.value = e.message ?: e.toString() }
    finally { busy.value = false }
}
