/*
 * Draws the content of the Google sign-in button, switching between an icon with a sign-in label
 * and a progress state, chosen by the caller's busy flag.
 */
package org.synonia.proxdash

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.WelcomeScreenSignInLabel(busy: Boolean) {
    // While busy, an 18dp spinner with a 2dp stroke takes the place of the 20dp icon, with the
    // same 12dp gap before the text.
    if (busy) {
        CircularProgressIndicator(Modifier.size(18.dp), color = orange, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text("Anmeldung wird abgeschlossen …", fontWeight = FontWeight.SemiBold)
    } else {
        // A null content description marks the icon as decorative, since the text beside it
        // already names the action.
        Image(
            painterResource(R.drawable.ic_google), null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            "Mit Google anmelden",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
