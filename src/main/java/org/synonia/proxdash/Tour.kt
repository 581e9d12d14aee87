/*
 * Runs a guided tour over the dashboard: tourhalte builds the ordered list of stops,
 * Modifier.tourziel lets marked elements report their on-screen bounds into a shared Tourziele
 * map, and Tourblatt draws the overlay for the current stop. The link between them is the orte
 * map. tourziel writes each element's root bounds into it under a name, and Tourblatt looks up the
 * current stop's target name there to cut a highlighted hole and place the text sheet. Only stops
 * whose conditional reiter entry is present are included, because listOfNotNull drops the null
 * ones.
 */
package org.synonia.proxdash

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Gemeldete Orte der Tour. Das Dashboard schreibt sie per [Modifier.tourziel]; ohne laufende
 *  Tour ist der Wert null. */
val LocalTourziele: ProvidableCompositionLocal<Tourziele?> = staticCompositionLocalOf { null }

/** Halte der Runde; Reiter-Halte gibt es nur für Reiter, die in [reiter] vorkommen. */
fun tourhalte(einzeln: Boolean, reiter: List<String>, mehrereStandorte: Boolean): List<Tourhalt> = listOfNotNull(
    Tourhalt(null, "Kurz gezeigt, wo was ist",
        "Eine halbe Minute, ein paar Stellen. Überspringen geht jederzeit; unter „Mehr“ lässt sich die Runde noch einmal starten."),
    Tourhalt("kopf", "Dein Standort",
        if (mehrereStandorte) "Oben steht, welchen Server du gerade siehst und ob er erreichbar ist. Der Pfeil führt zurück zu allen Standorten."
        else "Oben steht, welchen Server du gerade siehst und ob er erreichbar ist. Kommt ein zweiter dazu, wechselst du hier.",
        "Übersicht"),
    Tourhalt("lage", "Die Lage auf einen Blick",
        "Grün heißt: alles in Ordnung. Störungen und Auffälligkeiten stehen hier zuerst – darunter Auslastung, Speicher und was sich noch einrichten lässt.",
        "Übersicht"),
    if (reiter.contains("Gäste")) Tourhalt("reiter-Gäste", "Gäste",
        "Alle VMs und Container des Proxmox-Standorts mit Zustand, Last und Arbeitsspeicher. Ein Tipp auf eine Zeile zeigt die Einzelheiten.",
        "Gäste") else null,
    if (reiter.contains("Container")) Tourhalt("reiter-Container", "Container",
        "Die Docker-Container dieses Servers: was läuft, was gestoppt ist, was sich krank meldet. Ein Tipp auf eine Zeile zeigt die Einzelheiten.",
        "Container") else null,
    Tourhalt("reiter-Verlauf", "Verlauf",
        "CPU, Arbeitsspeicher und Temperaturen über Stunden und Tage – ob ein Wert gerade steigt oder schon lange so ist.",
        "Verlauf"),
    if (reiter.contains("Sicherung")) Tourhalt("reiter-Sicherung", "Sicherung",
        "Die letzten Backups je Gast, das Ergebnis der Prüfung und wie voll der Backup Server ist.",
        "Sicherung") else null,
    Tourhalt("reiter-Mehr", "Mehr",
        "Konto, Benachrichtigungen, App-Sperre und App-Update. Ein Tipp auf dein Kürzel oben rechts führt auch hierher.",
        "Mehr"),
    Tourhalt(null, "Ausfälle kommen von selbst",
        "Fällt etwas aus, bekommst du eine Benachrichtigung – dafür muss die App nicht offen sein. Mehr Server verbindest du am Server mit „proxdash-agent verbinden“.",
        "Übersicht")
)

/** Meldet die Lage dieses Elements unter [name] an die laufende Tour; ohne Tour bleibt der Modifier unverändert. */
fun Modifier.tourziel(name: String): Modifier = composed {
    // composed reads the composition local at each place of use; with no Tourziele provided it
    // returns the receiver unchanged, so no layout callback is attached outside a tour.
    val ziele = LocalTourziele.current ?: return@composed this
    // Every layout pass overwrites the entry for this name with fresh root bounds. If two elements
    // use the same name, the one positioned last wins. Tourblatt reads these rects directly as
    // canvas coordinates.
    onGloballyPositioned { koordinaten ->
        ziele.orte[name] = koordinaten.boundsInRoot()
    }
}

/** Die Führung selbst: eine Abdeckung mit ausgestanztem Loch um das Ziel des aktuellen Halts
 *  und ein Textblatt daneben. Tipps neben das Blatt werden abgefangen. */
@Composable
fun Tourblatt(
    halte: List<Tourhalt>,
    ziele: Tourziele,
    onHalt: (Tourhalt) -> Unit = {},
    bleibt: Int = 0,
    onEnde: () -> Unit
) {
    // The stop index starts at bleibt. remember has no key, so a later change of bleibt does not
    // move an already shown tour.
    var i by remember { mutableIntStateOf(bleibt) }
    // If the index is out of range, for example with an empty list or bleibt at or past
    // halte.size, nothing is drawn and onEnde is not called.
    val halt = halte.getOrNull(i) ?: return
    // Bei jedem Haltwechsel den Aufrufer benachrichtigen.
    LaunchedEffect(i) { onHalt(halt) }
    // This is null when the stop has no ziel or when no element has reported that name yet. Such a
    // stop gets no hole and a centered sheet.
    val rect = halt.ziel?.let { ziele.orte[it] }
    val dichte = LocalDensity.current
    // These pixel values are the gap around the hole, the hole's corner radius and the width of
    // its outline.
    val luft = with(dichte) { 6.dp.toPx() }
    val rundung = with(dichte) { 16.dp.toPx() }
    val strich = with(dichte) { 2.dp.toPx() }
    // Decides whether the stop shows Fertig instead of Weiter and hides Überspringen.
    val letzter = i == halte.lastIndex

    // BoxWithConstraints supplies the overlay height that the sheet placement below needs.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            // Tipps neben das Blatt abfangen, damit sie nicht die App darunter erreichen.
            .pointerInput(Unit) { detectTapGestures {} }
    ) {
        // Used in pixels both for the upper-half test and for the bottom padding.
        val höhe = constraints.maxHeight.toFloat()
        // Offscreen, damit BlendMode.Clear nur die Abdeckung dieser Lage ausstanzt.
        Canvas(Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
            // The full cover must be drawn before the clear, because the clear only removes pixels
            // already in this layer.
            drawRect(Color(0xB8080A0E))
            if (rect != null) {
                // The hole extends luft beyond the target on every side. A target at (50,200)
                // sized 100×40 with luft 6 gives a corner at (44,194) and a size of 112×52.
                val ecke = Offset(rect.left - luft, rect.top - luft)
                val maß = Size(rect.width + 2 * luft, rect.height + 2 * luft)
                // Drawing with BlendMode.Clear zeroes the cover inside the rounded rect, so the
                // app shows through the hole.
                drawRoundRect(Color.Transparent, ecke, maß, CornerRadius(rundung, rundung),
                    blendMode = BlendMode.Clear)
                // The outline is stroked after the clear on the same geometry, so the ring sits on
                // the edge of the hole, half inside it.
                drawRoundRect(orange, ecke, maß, CornerRadius(rundung, rundung), style = Stroke(strich))
            }
        }
        // Blatt unter dem Ziel, wenn dieses in der oberen Hälfte liegt, sonst darüber. Ohne Ziel mittig.
        val untenFrei = rect != null && rect.center.y < höhe / 2
        // The sheet is laid out over the canvas in the same box and is positioned by whichever
        // branch of the when applies.
        Column(
            (
                when {
                    // A stop without a target centers the sheet.
                    rect == null -> Modifier.align(Alignment.Center)
                    // With an overlay height of 2000px and a target spanning 300 to 400, the
                    // center 350 is below 1000, so the sheet sits below the target at (400+6)px
                    // plus 12dp from the top. A target spanning 1500 to 1600 instead puts the
                    // sheet's bottom edge 2000−1500+6 = 506px plus 12dp above the bottom.
                    untenFrei -> Modifier.align(Alignment.TopCenter)
                        .padding(top = with(dichte) { (rect.bottom + luft).toDp() } + 12.dp)
                    else -> Modifier.align(Alignment.BottomCenter)
                        .padding(bottom = with(dichte) { (höhe - rect.top + luft).toDp() } + 12.dp)
                }
            )
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(flaecheHoch)
                .border(1.dp, linie, RoundedCornerShape(14.dp))
                .padding(18.dp)
        ) {
                // The counter is one-based against the full list size, so skipped reiter stops do
                // not count.
                Text("${i + 1} von ${halte.size}", color = leise, fontSize = 12.sp)
                Text(halt.titel, color = ink, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                    fontFamily = Kopf, letterSpacing = (-0.3).sp, modifier = Modifier.padding(top = 2.dp))
                Text(halt.text, color = body.copy(alpha = 0.82f),
                    fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.padding(top = 6.dp))
                // The row holds the skip control on the left and the navigation on the right.
                Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The weighted box takes all the free width, pushing Zurück and the button to
                    // the right edge.
                    Box(Modifier.weight(1f)) {
                        // On the last stop the text stays as an empty, disabled entry, so the box
                        // keeps its place in the row.
                        Text(
                            // Auf dem letzten Halt entfällt Überspringen; dort schließt „Fertig“.
                            if (letzter) "" else "Überspringen",
                            softWrap = false,
                            maxLines = 1,
                            color = leise,
                            fontSize = 13.5.sp,
                            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                .clickable(enabled = !letzter, onClick = onEnde)
                                .padding(horizontal = 4.dp, vertical = 8.dp)
                        )
                    }
                    // Zurück erst ab dem zweiten Halt.
                    if (i > 0) Text("Zurück", softWrap = false, maxLines = 1, color = body, fontSize = 14.sp,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable { i-- }
                            .padding(horizontal = 12.dp, vertical = 10.dp))
                    // „Weiter“ geht zum nächsten Halt, auf dem letzten beendet „Fertig“ die Tour.
                    Button(
                        onClick = { if (letzter) onEnde() else i++ },
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = orange, contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp)
                    ) {
                        // The label follows letzter, matching what onClick does: ending the tour
                        // or advancing the index.
                        Text(if (letzter) "Fertig" else "Weiter", fontWeight = FontWeight.SemiBold,
                            softWrap = false, maxLines = 1)
                    }
                }
        }
    }
}
