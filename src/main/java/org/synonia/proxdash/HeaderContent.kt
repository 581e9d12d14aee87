/*
 * Turns the active site, mode flags and app state into the header's title, subtitle, status dot,
 * OS icon and avatar letter, then hands them to Kopfleiste. Tapping the avatar jumps to the last
 * tab, and the switch button appears only when mehrere and inside both hold.
 */
package org.synonia.proxdash

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Kopfleiste mit dem vorbereiteten Seitenzustand. */
class HeaderContent(
    private val aktiv: KontoSite?,
    private val einzeln: Boolean,
    private val app: App,
    private val mehrere: Boolean,
    private val inside: Boolean,
    private val kuerzel: String,
    private val tab: MutableIntState,
    private val reiter: List<Reiter>,
    private val age: State<Long?>,
) {

    @Composable
    operator fun invoke() {
        val titel = aktiv?.label ?: "Eigenes Backend"
        // Without an active site the subtitle is fixed; otherwise a mode prefix is joined to a
        // status, so a Proxmox site in demo mode gives "Proxmox · Demo".
        val untertitel = if (aktiv == null) "Heimnetz oder VPN · mit Aktionen"
        else (if (einzeln) "Server" else "Proxmox") + " · " + when {
            app.demo.value -> "Demo"
            !aktiv.online -> "nicht erreichbar"
            else -> age.value?.let { fmtAge(it) } ?: "erreichbar"
        }
        // No active site gives a null dot colour.
        val punktfarbe = aktiv?.let { if (it.online) green else red }
        Kopfleiste(
            titel = titel,
            untertitel = untertitel,
            punkt = punktfarbe,
            mitWechsel = mehrere && inside,
            kuerzel = if (app.demo.value) "D" else kuerzel,
            onWechsel = remember(app) { { app.selectSource("") } },
            onAvatar = remember(tab, reiter) { { tab.intValue = reiter.lastIndex } },
            os = when {
                einzeln -> (aktiv?.overview?.os ?: "linux")
                else -> "proxmox"
            },
            bild = app.avatar.value,
        )
    }
}
