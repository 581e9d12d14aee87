package org.synonia.proxdash

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Meldungszeile(
    alert: CloudAlert,
    showDetails: Boolean,
    onClick: (AlertTarget, String) -> Unit,
    compact: Boolean = false,
) {
    // A null target makes the row non-clickable and hides the arrow.
    val target = alertTarget(alert.msg, showDetails)
    // Any severity other than "crit" or "warn" gets the muted color.
    val color = when (alert.sev) {
        "crit" -> red
        "warn" -> amber
        else -> leise
    }
    // Order matters: the compact indent sits outside the clip and click area, while the vertical
    // padding sits inside, so it counts toward the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = if (compact) 17.dp else 0.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = target != null) {
                // Returns from the lambda without calling onClick when target is null, even though
                // the row is already disabled then.
                onClick?.invoke(target ?: return@clickable, alert.msg)
            }
            .padding(vertical = if (compact) 4.dp else 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Punkt beim Mehrzeiligen oben, nicht mittig.
        Box(Modifier.padding(top = 6.dp), contentAlignment = Alignment.TopStart) {
            Punkt(color, 7)
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) keeps the arrow pinned to the end.
        Text(
            alert.msg,
            modifier = Modifier.weight(1f),
            color = if (compact) leise else body,
            fontSize = if (compact) 13.sp else 13.5.sp,
            lineHeight = 18.sp,
        )
        if (target != null) {
            Icon(
                Icons.Filled.KeyboardArrowRight,
                contentDescription = "öffnen",
                modifier = Modifier.padding(start = 6.dp).size(18.dp),
                tint = leise,
            )
        }
    }
}
