/*
 * Plain JUnit tests, with no app or Robolectric base, of pure screen helpers. They cover the
 * guided-tour stops for each kind of site, the setup points shown for a site, and the German
 * formatting of bytes, durations, times, ages and chart ticks. Each assertion pins an exact
 * output, so a change in wording or rounding shows up here.
 */
package org.synonia.proxdash

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenRulesTest {
    @Test fun tourStopsBySiteKind() {
        val pveReiter = listOf("Übersicht", "Gäste", "Verlauf", "Sicherung", "Mehr")
        val vpsReiter = listOf("Übersicht", "Container", "Verlauf", "Mehr")
        // Both tours begin and end with a stop whose ziel is null. Between them come "kopf",
        // "lage" and one "reiter-" stop for each tab after the first, "Übersicht".
        val pve = tourhalte(false, pveReiter, true)
        val vps = tourhalte(true, vpsReiter, false)
        assertEquals(listOf(null, "kopf", "lage", "reiter-Gäste", "reiter-Verlauf", "reiter-Sicherung", "reiter-Mehr", null),
            pve.map { it.ziel })
        assertEquals(listOf(null, "kopf", "lage", "reiter-Container", "reiter-Verlauf", "reiter-Mehr", null), vps.map { it.ziel })
        assertTrue(pve.all { it.reiter == null || it.reiter in pveReiter })
        assertTrue(vps.all { it.reiter == null || it.reiter in vpsReiter })
        // With true as the last argument, the second stop's text mentions "Pfeil"; with false it
        // does not.
        assertTrue("Pfeil" in pve[1].text)
        assertFalse("Pfeil" in vps[1].text)
    }

    @Test fun setupPoints() {
        // Agent "0.5.1" with update state "0.6.1" puts two urgent agent points first: the ready
        // update and the outdated agent.
        val vps = einrichtungspunkte(true, mapOf("fernzugriff" to true, "zweitfaktor" to false, "wachliste" to true),
            "0.5.1", null, UpdateStand("0.6.1", "melden"))
        assertEquals(listOf("Agent 0.6.1 liegt bereit", "Agent 0.5.1 ist veraltet", "Protokolle ansehen, Dienste neu starten",
            "Bestimmte Dienste beobachten", "Docker-Container", "Meldungen auf dieses Handy"), vps.map { it.titel })
        assertEquals(listOf(true, true, false, false, false, false), vps.map { it.dringend })
        // null erledigt marks a point with no done state, as for the last two points here.
        assertEquals(listOf(false, false, false, true, null, null), vps.map { it.erledigt })
        assertEquals("proxdash-agent fernzugriff", vps[2].befehl)

        val pve = einrichtungspunkte(false, mapOf("pbs" to true, "sensors" to false), "0.5.2", true, UpdateStand(""))
        assertEquals(listOf("Backup Server", "Webkonsole für Gäste", "Temperaturen", "Meldungen auf dieses Handy"), pve.map { it.titel })
        // The last point, "Meldungen auf dieses Handy", takes its erledigt from the fourth
        // argument: true here, null for the VPS, false in the next case.
        assertEquals(listOf(true, null, false, true), pve.map { it.erledigt })

        // With agent "1.2-beta" and no update state, only the four feature points remain.
        val an = einrichtungspunkte(false, mapOf("konsole" to true, "zweitfaktor" to true), "1.2-beta", false, null)
        assertEquals(4, an.size)
        assertEquals(true, an[1].erledigt)
        // A point that is already done carries no command.
        assertNull(an[1].befehl)
        assertEquals(false, an[3].erledigt)
    }

    @Test fun formats() {
        assertEquals("–", fmtBytes(null))
        assertEquals("512 B", fmtBytes(512))
        // Units step by 1024 with a German decimal comma: 1536 MiB gives "1,5 GB", while 41 × 2^30
        // gives a whole "41 GB" with no decimal.
        assertEquals("1,5 GB", fmtBytes(1536L * 1024 * 1024))
        assertEquals("41 GB", fmtBytes(41L shl 30))
        // Only the two largest units are shown: 3 days, 4 hours and 1 minute give "3 T 4 h". 725
        // seconds give "12 min", dropping the seconds.
        assertEquals("3 T 4 h", fmtDuration(3 * 86_400L + 4 * 3600 + 60))
        assertEquals("12 min", fmtDuration(12 * 60L + 5))
        // The long form keeps one unit in the dative: "3 Tagen". 3659 seconds give the singular "1
        // Stunde".
        assertEquals("3 Tagen", fmtDuration(3 * 86_400L + 5, true))
        assertEquals("1 Stunde", fmtDuration(3659, true))
        // 0 counts as no time; any other time is checked only for its "dd.MM. HH:mm" shape.
        assertEquals("–", fmtTime(0))
        assertTrue(Regex("\\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d").matches(fmtTime(1_700_000_000)))
        val now = System.currentTimeMillis() / 1000
        assertEquals("gerade eben", fmtAge(now - 5))
        assertEquals("vor 5 min", fmtAge(now - 300))
        // Both ticks show one decimal place, so the step that tickStep gives for a span of 7 °C
        // leads to one decimal.
        assertEquals(listOf("57,5 °C", "55,0 °C"), listOf(57.5, 55.0).map { fmtTick(it, "°C", tickStep(7.0, "°C")) })
    }
}
