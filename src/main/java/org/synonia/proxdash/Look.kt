package org.synonia.proxdash

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// App-weiter Aussehens-Modus (hell / dunkel / System) + aufgelöste Palette.
// mutableStateOf ⇒ Compose-Recomposition bei Wechsel.
object Look {
    var mode by mutableStateOf("light")           // "light" | "dark" | "system"
    var systemDark by mutableStateOf(false)       // dunkles System-Theme aktiv
    /**
     * Any mode other than "dark" or "system" resolves to light.
     */
    val dark get() = mode == "dark" || (mode == "system" && systemDark)
    val p get() = if (dark) DarkPalette else LightPalette

    /**
     * Falls back to "light" when nothing is stored.
     */
    fun load(c: Context) { mode = c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("look", "light") ?: "light" }
    /**
     * Sets state first so the UI recomposes at once; apply() persists asynchronously.
     */
    fun save(c: Context, v: String) { mode = v; c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("look", v).apply() }
}
