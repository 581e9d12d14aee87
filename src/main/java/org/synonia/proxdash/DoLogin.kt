/*
 * Runs the app's interactive login, then calls onDone on success or stores an error message on
 * failure.
 */
package org.synonia.proxdash

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

internal suspend fun doLogin(ctx: Context, onDone: () -> Unit, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        // ctx must be a FragmentActivity; otherwise the cast throws and ends up as the error
        // message.
        getApp(ctx).auth.login(ctx as FragmentActivity)
        onDone()
    } catch (e: Exception) {
        // busy is reset in every outcome.
        error.value = e.message ?: e.toString()
    } finally { busy.value = false }
}
