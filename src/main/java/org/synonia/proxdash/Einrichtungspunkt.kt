/*
 * Immutable setup item; erledigt can be null as well as true or false.
 */
package org.synonia.proxdash

data class Einrichtungspunkt(
    val titel: String,
    val erledigt: Boolean?,
    val text: String,
    val befehl: String? = null,
    val dringend: Boolean = false,
)
