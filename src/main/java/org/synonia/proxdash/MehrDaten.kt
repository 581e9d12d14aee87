/*
 * Holds one immutable snapshot of values as a Kotlin data class, so changes go through copy() and
 * two instances are equal when all their fields match.
 */
package org.synonia.proxdash

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Eleven parameters have no default, and some come after defaulted ones, so a caller that skips
 * any default must name the later arguments; loginFehler, bild, absturz and backendName may be
 * null.
 */
data class MehrDaten(
    val angemeldet: Boolean,
    val name: String,
    val email: String,
    val standorte: Int,
    val loginFehler: String? = null,
    val bild: ImageBitmap? = null,
    val einrichtungAus: Boolean = false,
    val einladungen: Int = 0,
    val pushAn: Boolean,
    val pushStatus: String,
    val sperreAn: Boolean,
    val sperreMoeglich: Boolean,
    val sperreNach: Int,
    val version: String,
    val stilleUpdates: Boolean,
    val updateText: String = "",
    val absturz: String? = null,
    val rundeMoeglich: Boolean = false,
    val look: String = "light",
    val selfUpdate: Boolean = true,
    val demo: Boolean = false,
    val gekoppelt: Boolean = false,
    val lokal: Boolean = false,
    val backendName: String? = null,
    val apiAdresse: String = "",
)
