/*
 * Shows one guest's details in a sheet and turns its action and console requests into changes of
 * shared state that is read elsewhere.
 */
package org.synonia.proxdash

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.GuestsTabDetailSheet(
    guest: Guest, groups: List<PbsGroup>, api: Api,
    selected: MutableState<Int?>, canConsole: Boolean, app: App,
    quelle: MutableState<String>, pairFor: MutableState<Guest?>,
    confirm: MutableState<Pair<Guest, String>?>,
) {
    // A qemu guest with vmid 101 matches group id "vm/101", and any other type matches "ct/101".
    val group = groups.firstOrNull { it.id == "${if (guest.type == "qemu") "vm" else "ct"}/${guest.vmid}" }
    // With a read-only API no action callback is passed; otherwise the chosen action is queued for
    // confirmation and the sheet closes.
    GuestDetail(
        guest, group, groups.isNotEmpty(),
        onAction = if (api.readOnly) null else { a -> confirm.value = guest to a; selected.value = null },
        onConsole = if (canConsole) {
            {
                selected.value = null
                // The terminal opens only if the device key is paired for the current source;
                // otherwise this guest is marked for pairing.
                if (app.deviceKey.paired(quelle.value))
                    app.terminal.value = TerminalTarget(quelle.value, guest)
                else pairFor.value = guest
            }
        } else null,
    )
}
