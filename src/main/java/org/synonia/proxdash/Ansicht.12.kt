package org.synonia.proxdash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Container list: shows a spinner while loading, a search field for longer lists,
// and sorts running containers first.
@Composable
@Suppress("DuplicatedCode")
fun ContainerInhalt(
    containerList: List<Behaelter>?,
    fehlerText: String?,
    onWarteRequest: (Behaelter) -> Unit = {},
) {
    var sucheText by remember { mutableStateOf("") }
    val rand = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 16.dp)
    Column(modifier = rand, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The error is also shown above a non-null list, so earlier data stays visible.
        if (fehlerText != null) Text(fehlerText, color = amber, fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 8.dp))
        if (containerList == null) {
            if (fehlerText == null) Box(modifier = Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = orange, strokeWidth = 3.dp)
            }
            // A null list with no error shows only the spinner. A null list with an error shows
            // only the error text. Either way nothing below is drawn.
            return@Column
        }
        if (containerList.isNotEmpty()) {
            // The count covers the whole list, ignoring the search filter.
            val aktiv = containerList.count { it.status == "running" }
            Text("$aktiv von ${containerList.size} laufen", color = leise, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp, bottom = 10.dp))
            if (containerList.size > 6) {
                SearchField(sucheText, "Suchen", Modifier.fillMaxWidth().padding(bottom = 12.dp)) { sucheText = it }
            }
            val s = sucheText.trim().lowercase()
            // Running containers sort first because false orders before true. The sort is stable,
            // so the incoming order is kept within each group. A blank query matches everything,
            // and otherwise a case-insensitive match on name or image is enough.
            val gefiltert = containerList.filter { b -> s.isEmpty() || b.name.lowercase().contains(s) || b.image.lowercase().contains(s) }.sortedWith { a, b -> compareValues(a.status != "running", b.status != "running") }
            if (gefiltert.isEmpty()) Karte { Text("Kein Container passt zu „${sucheText.trim()}“.", color = leise, fontSize = 13.5.sp) } else Karte(values = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) { ContainerInhaltBlock(gefiltert, onWarteRequest) }
        } else Karte { Text("Auf diesem Knoten sind gerade keine Container angelegt.", color = leise, fontSize = 14.sp) }
    }
}
