package org.synonia.proxdash

import android.util.Base64
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.synonia.proxdash.stubs.Biometric
import org.synonia.proxdash.stubs.TerminalPage

class ConsoleTest : KontoSiteBase() {
    /** Guest detail -> console; a typed line comes back from the guest's shell; exit ends it. */
    @Test fun console() {
        Biometric.verfuegbar(app)
        val act = openSite("homelab")
        pair("homelab")
        tab("Gäste")
        tap("docker")
        tap("Konsole öffnen")
        compose.waitForIdle()
        val page = TerminalPage.finden(act)
        // The compose test runs effects unconfined: a ready() from the page's bridge thread would start the
        // console (and its BiometricPrompt) on that thread, so here it comes from the main thread.
        (page.bridge as TerminalBridge).ready(80, 24)
        confirm(act)
        until { "root@docker:~# " in page.bildschirm() }
        waitFor("verschlüsselt bis zum Server")
        page.tippen("echo hallo welt\r")
        until { "hallo welt\r\nroot@docker" in page.bildschirm() }
        page.tippen("exit\r")
        waitFor("Die Sitzung ist beendet")
        assertEquals(listOf("echo hallo welt", "exit"), server.konto.konsolen.values.single().befehle)
    }

    /** TerminalBridge: Ctrl turns the next single letter or [ \ ] ^ _ into a control code, once. */
    @Test fun ctrlLatch() {
        val s = TerminalSession(app.konto, app.deviceKey, "homelab", Guest(101))
        val b = TerminalBridge(s, CompletableDeferred())
        var used = 0
        b.onCtrlUsed = { used++ }
        fun typed(t: String): ByteArray? {
            b.input(Base64.encodeToString(t.toByteArray(), Base64.NO_WRAP))
            return s.outbox.tryReceive().getOrNull()?.second
        }
        b.ctrl = true
        assertArrayEquals(byteArrayOf(3), typed("c"))
        assertFalse(b.ctrl)
        assertArrayEquals("c".toByteArray(), typed("c"))
        b.ctrl = true
        assertArrayEquals("ab".toByteArray(), typed("ab"))
        assertArrayEquals("1".toByteArray(), typed("1"))
        assertTrue(b.ctrl)
        assertArrayEquals(byteArrayOf(0x1b), typed("["))
        assertEquals(2, used)
        b.size(100, 30)
        assertNull(s.outbox.tryReceive().getOrNull())
        b.ready(80, 24)
        b.size(100, 30)
        assertEquals(1 to "100:30", s.outbox.tryReceive().getOrNull()?.let { it.first to it.second.decodeToString() })
    }
}
