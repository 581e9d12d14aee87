/*
 * Three port kinds with display titles; only OUTSIDE is marked open.
 */
package org.synonia.proxdash

enum class PortKind(val title: String, val open: Boolean) {
    OUTSIDE("Von außen erreichbar", open = true),
    DOCKER("Docker", open = false),
    LOCAL("Nur örtlich", open = false),
}
