/*
 * Formats measured values as German-locale text and builds a monitoring tab out of Compose pieces.
 * MonitorTab polls sensor data, traffic data (skipped in read-only mode) and a chart list, each
 * keyed on the current source. It shows a range picker, at most one error line, one ChartCard per
 * listed chart, and then the sensor and network cards. Each ChartCard polls its own chart for the
 * chosen range. LineChart draws series on a value axis whose step comes from tickStep and whose
 * labels come from fmtTick, which in turn falls back to fmtUnit.
 */
package org.synonia.proxdash

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow

// Zeitraum-Fenster in Sekunden.
val RANGE_SECONDS = mapOf(
    "1h" to 3600L, "6h" to 21600L, "24h" to 86400L,
    "7d" to 604800L, "30d" to 2592000L,
)

/**
 * A null value gives "–", and any value within 1e-6 of zero prints as 0. For "B", "Bps" and "bps"
 * the value is divided by 1024 or 1000 until it drops below the base or the last suffix is
 * reached, so 1536 with "B" gives "1,5 KB". Negative values never scale.
 */
fun fmtUnit(wert: Double?, unit: String): String {
    if (wert == null) return "–"
    val v = if (abs(wert) < 1e-6) 0.0 else wert  // -0-Schutz
    fun scaled(ss: Array<String>, base: Double): String {
        var x = v; var i = 0
        while (x >= base && i < ss.size - 1) { x /= base; i++ }
        // Unscaled values (i == 0) and values of 100 or more get no decimals; the rest get one. So
        // 150000 B becomes 146.48 KB, printed as "146 KB".
        return "%.${if (x >= 100 || i == 0) 0 else 1}f %s".format(Locale.GERMANY, x, ss[i])
    }
    // With the empty unit, whole numbers and values from 100 up print without decimals (42.0 gives
    // "42"), and others get one decimal (42.7 gives "42,7").
    return when (unit) {
        "B" -> scaled(arrayOf("B", "KB", "MB", "GB", "TB"), 1024.0)
        "Bps" -> scaled(arrayOf("B/s", "KB/s", "MB/s", "GB/s"), 1024.0)
        "bps" -> scaled(arrayOf("bit/s", "kbit/s", "Mbit/s", "Gbit/s"), 1000.0)
        "%" -> "%.0f %%".format(Locale.GERMANY, v)
        "°C" -> "%.1f °C".format(Locale.GERMANY, v)
        "W" -> "%.0f W".format(Locale.GERMANY, v)
        "" -> if (v >= 100 || v == floor(v)) "%.0f".format(Locale.GERMANY, v) else "%.1f".format(Locale.GERMANY, v)
        else -> "%.1f %s".format(Locale.GERMANY, v, unit)
    }
}

@Composable
fun TempChip(label: String, wert: Double?, warn: Double, crit: Double) {
    // Nothing is rendered for a missing reading.
    if (wert == null) return
    // The same threshold colour tints the chip background at 16% alpha and fills the dot.
    val color = tempColor(wert, warn, crit)
    Row(
        modifier = Modifier.padding(end = 6.dp).clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.16f)).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(5.dp))
        Text("$label ${"%.0f°".format(Locale.GERMANY, wert)}", fontSize = 11.sp)
    }
}

@Composable
fun Stat(label: String, value: String, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.onSurface) {
    Column(modifier.padding(vertical = 4.dp)) {
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = Kopf, color = color)
        Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
}

/**
 * Crit is tested before warn. With warn 70 and crit 85, a value of 80 is amber and 90 is red.
 */
fun tempColor(v: Double?, warn: Double, crit: Double) = when {
    v == null -> Color.Gray; v >= crit -> red; v >= warn -> amber; else -> green
}

// ── Reiter: Monitor ──────────────────────────────────────────────────

@Composable
fun MonitorTab() {
    val api = getApp(LocalContext.current).api
    // The range starts at "6h" and survives recomposition because it is held in remember.
    var range by remember { mutableStateOf("6h") }
    val source by getApp(LocalContext.current).source
    // Passing source as the key ties each poll to the selected source.
    val sens = poll(10_000, source) { api.sensors() }
    // Im Nur-Lese-Modus wird kein Transfer abgefragt.
    val traffic = poll(10_000, source) {
        if (api.readOnly) null else api.traffic()
    }
    // The chart list gets a far longer interval argument than the sensor and traffic polls.
    val diagramme = poll(3_600_000, source) { api.charts() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Zeitraumwahl(range) { range = it }
        // Only one error is shown, and a sensor error takes precedence over a chart error. Traffic
        // errors are not displayed.
        val fehler = sens.error ?: diagramme.error
        if (fehler != null) Text(fehler, fontSize = 12.5.sp, color = amber)

        diagramme.data?.forEach { chart -> ChartCard(chart, range) }

        sens.data?.let { Sensorkarte(it, !api.readOnly) }
        traffic.data?.let { Netzkarte(it) }
    }
}

@Composable
fun ChartCard(info: ChartInfo, range: String) {
    val api = getApp(LocalContext.current).api
    // The key joins source, chart id and range, so changing any one of them gives a new key.
    val zoom = poll(60_000, getApp(LocalContext.current).source.value + info.id + range) {
        api.chart(info.id, range)
    }
    // Ergebnisse, deren Serien alle leer sind, überspringen.
    if (zoom.data?.series?.any { it.points.isNotEmpty() } != false) {
        // Because of the != false test, the card is also shown while data is null, so loading and
        // error states still reach it. An unknown range key yields null seconds.
        Verlaufskarte(info.title, zoom.data, zoom.loading, zoom.error, RANGE_SECONDS[range])
    }
}

/**
 * Lesbare Werteachse: Schrittweite aus der Reihe 1-2-2,5-5 (mal einer
 * Potenz der Basis), die mindestens 1/ticks der Spanne abdeckt.
 */
fun tickStep(range: Double, unit: String, ticks: Int = 3): Double {
    // The 1e-9 floor keeps ln finite for zero or negative spans.
    val ziel = (range / ticks).coerceAtLeast(1e-9)
    val basis = when (unit) { "B", "Bps" -> 1024.0; "bps" -> 1000.0; else -> 10.0 }
    // oeff is the largest power of the base that is not above ziel. For a span of 730 with unit
    // "": ziel 243.3, oeff 100, rel 2.433, which picks 2.5, so the step is 250.
    val oeff = basis.pow(floor(ln(ziel) / ln(basis)))
    val rel = ziel / oeff
    val stuf = listOf(1.0, 2.0, 2.5, 5.0, 10.0, 20.0, 25.0, 50.0, 100.0, 200.0,
        250.0, 500.0, 1000.0)
    // rel stays below the base, so the 1024 fallback is only reached with base 1024 when rel lies
    // between 1000 and 1024.
    return (stuf.firstOrNull { it >= rel - 1e-9 } ?: 1024.0) * oeff
}

/** Beschriftung eines Achsenwerts: bei ganzzahliger Schrittweite ohne,
 *  sonst mit einer Nachkommastelle; andere Einheiten über fmtUnit. */
fun fmtTick(v: Double, unit: String, step: Double): String {
    // A step of 250 gives labels without decimals, while a step of 2.5 gives one decimal.
    val n = if (step % 1.0 == 0.0) "%.0f" else "%.1f"
    return when (unit) {
        "" -> n.format(Locale.GERMANY, v)
        "°C" -> "${n.format(Locale.GERMANY, v)} °C"
        else -> fmtUnit(v, unit)
    }
}

/** Einfacher Liniendiagramm-Renderer. Punkte als [x=Unix-Sekunden, y=Wert].
 *  Die Werteachse läuft auf runden Stufen und reicht bis zur Null, außer bei
 *  Temperaturen. */
@Composable
fun LineChart(data: ChartData, modifier: Modifier = Modifier, colors: List<Color> = chartColors) {
    // Points with fewer than two entries are ignored. The x and y extremes span all series
    // together.
    val pts = data.series.flatMap { s -> s.points.filter { it.size >= 2 } }
    if (pts.isEmpty()) { Box(modifier, contentAlignment = Alignment.Center) { Text("keine Daten im Zeitraum", fontSize = 12.sp, color = leise) }; return }
    val xmin = pts.minOf { it[0] }; val xmax = pts.maxOf { it[0] }
    val rawMin = pts.minOf { it[1] }
    val rawMax = pts.maxOf { it[1] }
    // Temperature axes start at the lowest reading, while other units always include zero and
    // extend below it for negative values.
    val base = if (data.unit == "°C") rawMin else minOf(rawMin, 0.0)
    // Unitless data gets a span of at least 1, so a flat series still gets a usable step. For
    // values 20–80 in "%": base 0, step tickStep(80) = 50.
    val autoStep = tickStep((rawMax - base).coerceAtLeast(if (data.unit == "") 1.0 else 1e-9), data.unit)
    val ymin = floor(base / autoStep) * autoStep
    // With ymin 0, max 80 and step 50, yticks is 2, so ymax is 100. Clamping to at least 1 keeps
    // the divisions by yticks and by ymax − ymin non-zero.
    val yticks = (ceil((rawMax - ymin) / autoStep - 1e-9).toInt().coerceIn(1, 6))
    val ymax = ymin + yticks * autoStep
    // Spans over two days are labelled with day.month, and shorter spans with hours:minutes.
    val fmt = SimpleDateFormat(if (xmax - xmin > 86400 * 2) "dd.MM." else "HH:mm", Locale.GERMANY)
    Canvas(modifier) {
        val txt = Paint().apply { color = leise.toArgb(); textSize = 10.sp.toPx(); isAntiAlias = true }
        // The left margin is the widest tick label plus 8 dp.
        val leftPad = ((0..yticks).maxOf { i -> txt.measureText(fmtTick(ymax - i * autoStep, data.unit, autoStep)) } + 8.dp.toPx())
        val bottomPad = 18.dp.toPx()
        val topPad = 7.dp.toPx()
        val w = this.size.width - leftPad
        val h = this.size.height - bottomPad
        val plotH = h - topPad
        // Werteachse: Gitterlinien mit Beschriftung
        for (i in 0..yticks) {
            // Row i = 0 sits at topPad and is labelled ymax; the rows step down by one autoStep
            // each.
            val yi = topPad + i * plotH / yticks
            drawLine(spur, Offset(leftPad, yi), Offset(this.size.width, yi), 1f)
            txt.textAlign = Paint.Align.RIGHT
            // Shifting the baseline by 0.35 of the text size roughly centres each label on its
            // grid line.
            drawContext.canvas.nativeCanvas.drawText(fmtTick(ymax - i * autoStep, data.unit, autoStep), leftPad - 8.dp.toPx(), yi + txt.textSize * .35f, txt)
        }
        // Zeitachse (Anfang/Ende)
        txt.textAlign = Paint.Align.LEFT
        // Chart x values are in seconds, and Date expects milliseconds.
        drawContext.canvas.nativeCanvas.drawText(fmt.format(Date((xmin * 1000).toLong())), leftPad, this.size.height - 2.dp.toPx(), txt)
        txt.textAlign = Paint.Align.RIGHT
        drawContext.canvas.nativeCanvas.drawText(fmt.format(Date((xmax * 1000).toLong())), this.size.width, this.size.height - 2.dp.toPx(), txt)
        // Maps ymin to the plot bottom h and ymax to topPad.
        fun yy(v: Double) = h - ((v - ymin) / (ymax - ymin)).toFloat() * plotH
        data.series.forEachIndexed { idx, s ->
            val c = colors[idx % colors.size]
            val p = Path()
            var first = true
            for (q in s.points) {
                if (q.size < 2) continue
                // The x span is raised to at least one second, so a single timestamp is drawn at
                // leftPad.
                val x = leftPad + ((q[0] - xmin) / (xmax - xmin).coerceAtLeast(1.0)).toFloat() * w
                val yv = yy(q[1])
                // Each series becomes one connected path through its valid points, starting with a
                // moveTo.
                if (first) { p.moveTo(x, yv); first = false } else p.lineTo(x, yv)
            }
            drawPath(p, c, style = Stroke(1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}
