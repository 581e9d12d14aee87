/*
 * Refreshes the app data and swallows every failure except cancellation, which is rethrown.
 */
package org.synonia.proxdash

suspend fun refreshRoot(app: App) {
    try { app.refreshMe() } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) {}
}
