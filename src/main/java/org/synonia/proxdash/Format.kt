package org.synonia.proxdash

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Bytes lesbar in deutscher Schreibweise (Basis 1024), z.B. "1,5 GB"; null gibt "–". */
fun fmtBytes(b: Long?): String {
    if (b == null) return "–"
    val einheiten = listOf("B", "KB", "MB", "GB", "TB", "PB")
    var v = b.toDouble()
    var i = 0
    while (v >= 1024 && i < einheiten.size - 1) { v /= 1024; i++ }
    // Below 10 one decimal is kept ("1,5 GB"), above whole numbers suffice ("41 GB").
    return if (i == 0 || v >= 10) String.format(Locale.GERMANY, "%.0f %s", v, einheiten[i])
    else String.format(Locale.GERMANY, "%.1f %s", v, einheiten[i])
}

/**
 * Sekunden als Dauer. Knapp (Kachel): die zwei größten Einheiten, z.B. "3 T 4 h", "12 min".
 * Mit [satz] für "seit …"/"vor …": nur die größte Einheit im Dativ, z.B. "3 Tagen", "1 Stunde".
 */
fun fmtDuration(sek: Long, satz: Boolean = false): String {
    val s = sek.coerceAtLeast(0)
    val t = s / 86_400
    val h = s % 86_400 / 3600
    val m = s % 3600 / 60
    if (satz) {
        fun e(n: Long, eins: String, viele: String) = "$n ${if (n == 1L) eins else viele}"
        return when {
            t > 0 -> e(t, "Tag", "Tagen")
            h > 0 -> e(h, "Stunde", "Stunden")
            m > 0 -> e(m, "Minute", "Minuten")
            else -> e(s, "Sekunde", "Sekunden")
        }
    }
    return when {
        t > 0 -> if (h > 0) "$t T $h h" else "$t T"
        h > 0 -> if (m > 0) "$h h $m min" else "$h h"
        m > 0 -> "$m min"
        else -> "$s s"
    }
}

/** Zeitpunkt (Sekunden seit Epoche) in Ortszeit als "dd.MM. HH:mm"; 0 gibt "–". */
fun fmtTime(ts: Long): String =
    if (ts <= 0) "–" else SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(Date(ts * 1000))

/** Alter eines Zeitpunkts (Sekunden seit Epoche), z.B. "vor 5 min"; unter einer Minute "gerade eben". */
fun fmtAge(ts: Long): String {
    val alter = System.currentTimeMillis() / 1000 - ts
    return if (alter < 60) "gerade eben" else "vor ${fmtDuration(alter)}"
}

/** Anteil belegt/gesamt als 0..1; ohne Werte oder ohne Gesamtgröße 0. */
fun frac(belegt: Long?, gesamt: Long?): Float =
    if (belegt == null || gesamt == null || gesamt <= 0) 0f else (belegt.toDouble() / gesamt).toFloat()
