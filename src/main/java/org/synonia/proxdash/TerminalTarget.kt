package org.synonia.proxdash

// ─── Terminal ──────────────────────────────────────────────────────────

/** Ziel für die Konsole: Mandant + Gastgerät. */
data class TerminalTarget(val tenant: String, val guest: Guest)
