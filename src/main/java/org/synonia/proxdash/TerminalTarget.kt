package org.synonia.proxdash

/** Ziel für die Konsole: Mandant + Gastgerät. */
data class TerminalTarget(val tenant: String, val guest: Guest)
