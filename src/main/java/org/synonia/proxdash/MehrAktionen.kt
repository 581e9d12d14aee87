package org.synonia.proxdash

/**
 * Was der Reiter „Mehr“ auslösen kann, je Feld von [MehrDaten] die passende Aktion.
 * Ein null-Wert blendet die Aktion aus.
 */
class MehrAktionen(
    // Konto
    val abmelden: () -> Unit,
    // Benachrichtigungen an/aus (pushAn)
    val push: (Boolean) -> Unit,
    // App-Sperre an/aus (sperreAn) und Zeit bis zur Sperre in Sekunden (sperreNach)
    val sperre: (Boolean) -> Unit,
    val sperreNach: (Int) -> Unit,
    // Aussehen "light" | "dark" | "system" (look)
    val look: (String) -> Unit,
    // Einrichtungshinweise wieder zeigen (true) oder dauerhaft ausblenden (einrichtungAus)
    val einrichtung: (Boolean) -> Unit,
    // Nach Updates suchen (updateText) und Installieren erlauben (selfUpdate, stilleUpdates)
    val update: () -> Unit,
    val erlaubnis: () -> Unit,
    // Den letzten Absturzbericht kopieren (absturz)
    val absturz: () -> Unit,
    // Rundgang neu starten (rundeMoeglich)
    val runde: (() -> Unit)?,
    // Eigenes Backend: Adresse (apiAdresse), koppeln, anmelden, entkoppeln (gekoppelt, lokal, loginFehler)
    val adresse: (String) -> Unit,
    val koppeln: (code: String, name: String) -> Unit,
    val anmelden: () -> Unit,
    val entkoppeln: () -> Unit,
    // Demo beenden (demo)
    val demoEnde: () -> Unit,
)
