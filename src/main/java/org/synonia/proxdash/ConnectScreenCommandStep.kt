/*
 * Renders the install step of the connect screen: a caption, the install command in a rounded
 * monospace box, and a row with a copy button and a link to a step-by-step guide. The copied flag
 * is hoisted to the caller and shared with ConnectScreenCopyLabel, which reads it to pick its
 * text.
 */
package org.synonia.proxdash

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.ConnectScreenCommandStep(
    clip: ClipboardManager,
    ctx: Context,
    kopiert: MutableState<Boolean>,
) {
    Text("Als root auf dem Server ausführen:", color = leise, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    // Clip comes before background so the fill takes the 9dp rounded corners, and padding comes
    // last so it insets the text inside that fill.
    Text(
        INSTALL_BEFEHL,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(flaecheHoch)
            .padding(12.dp),
        color = body,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 17.sp,
    )
    // Top alignment keeps both buttons level if one label wraps. Clicking copy sets kopiert to
    // true, which recomposes the label; nothing here sets it back to false.
    Row(verticalAlignment = Alignment.Top) {
        // The copied string is the same constant as the command shown above.
        TextButton(onClick = {
            clip.setText(AnnotatedString(INSTALL_BEFEHL))
            kopiert.value = true
        }) { ConnectScreenCopyLabel(kopiert) }
        // Only a relative path is passed to openWeb, together with the context.
        TextButton(onClick = { openWeb(ctx, "/einrichten") }) { Text("Schritt für Schritt ↗") }
    }
}
