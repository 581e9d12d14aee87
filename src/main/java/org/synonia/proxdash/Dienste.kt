/*
 * Serializable summary of counts and Dienst lists; absent fields decode as zero or empty.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class Dienste(
    val anzahl: Int = 0,
    val laufend: Int = 0,
    val auffaellig: List<Dienst> = emptyList(),
    val wache: List<Dienst> = emptyList(),
    val fehlend: List<String> = emptyList(),
)
