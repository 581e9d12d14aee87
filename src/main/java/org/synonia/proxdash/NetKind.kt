/*
 * Lists network kinds, each with a display title and an open flag; only DOCKER is closed.
 */
package org.synonia.proxdash

enum class NetKind(val title: String, val open: Boolean) {
    PUBLIC("Öffentliche Netze", true),
    INTERNAL("Interne Netze", true),
    DOCKER("Docker", false),
}
