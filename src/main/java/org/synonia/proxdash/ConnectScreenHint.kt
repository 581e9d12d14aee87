/*
 * Shows the hint that follows the install command, telling the user to open the link the terminal
 * prints and confirm with their account.
 */
package org.synonia.proxdash

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.ConnectScreenHint(app: App) {
    // The email in parentheses is added only when it is non-empty; with an empty email, the period
    // follows directly after Konto.
    Text(
        "Am Ende zeigt das Terminal einen Link. Öffne ihn im Browser – am Rechner oder hier " +
            "auf dem Handy – und bestätige mit deinem Konto" +
            (if (app.konto.email.isNotEmpty()) " (${app.konto.email})" else "") + ".",
        color = leise,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
}
