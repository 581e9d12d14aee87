/*
 * Opens a remote console to a guest and relays its traffic until the session ends. run signs a
 * request with the device key, passing the activity and a prompt text, and posts it to get a
 * session id. It then polls the console state; once the agent reports "offen" and its transcript
 * signature checks out against the paired agent key, a channel is built and a pump coroutine turns
 * the outbox into sealed input posts. send and resize only enqueue, so anything queued before the
 * channel opens waits for the pump. However run ends, the pump is cancelled and the session is
 * deleted on the server.
 */
package org.synonia.proxdash

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

/**
 * Eine offene Konsole zu einem Guest.
 *
 * Der Kanal entsteht erst, wenn der Agent das Transkript gültig signiert hat;
 * ohne Signatur gibt es keinen Kanal und die Sitzung wird abgebrochen.
 */
class TerminalSession(
            internal val konto: Konto, private val key: DeviceKey, private val tenant: String,
        private val guest: Guest,
        ) {

            /** (Richtung, Daten) – 0 für die Sitzung, 1 für die Fenstergröße. */
            internal val outbox = Channel<Pair<Int, ByteArray>>(Channel.UNLIMITED)

    /** Empfangene Sitzungsdaten. */
    var onOutput: (ByteArray) -> Unit = {}

    fun send(data: ByteArray) {
                // With unlimited capacity trySend never suspends; its result is ignored.
                outbox.trySend(Protocol.DATA to data)
            }

    fun resize(cols: Int, rows: Int) {
                // The size travels as text, e.g. 80 columns and 24 rows become "80:24".
                outbox.trySend(Protocol.RESIZE to Protocol.bytes("$cols:$rows"))
            }

    /**
     * Öffnet die Sitzung und hält sie, bis sie endet. Der Rückgabewert ist die
     * Meldung zum Ende der Sitzung.
     */
    suspend fun run(activity: FragmentActivity, cols: Int, rows: Int, onOpen: () -> Unit): String = coroutineScope {
                // Without a stored agent key for the tenant the server cannot be checked later, so
                // run stops before anything is signed.
                val agentKey = key.agentKey(tenant)
                    ?: return@coroutineScope "Dieses Handy ist an diesem Server nicht gekoppelt"

                val ephemeral = Protocol.newEphemeral()
                val publicKey = ephemeral.public.encoded
                val ts = System.currentTimeMillis()
                // The signed message binds tenant, action "console", guest type, vmid and the
                // fresh ephemeral public key to the timestamp.
                val unterschrieben = Protocol.authMessage(
                    tenant,
                    "console",
                    listOf(
                        Protocol.bytes(guest.type),
                        Protocol.bytes(guest.vmid.toString()),
                        publicKey
                    ),
                    ts
                )
                val signature = key.sign(activity, "Konsole in ${guest.name ?: guest.vmid} öffnen", unterschrieben)

                // The type goes through JsonPrimitive so it is quoted and escaped; vmid, cols,
                // rows and ts go in as bare numbers.
                val request = """{"vmid":${guest.vmid},"art":${JsonPrimitive(guest.type)},"spalten":$cols,"zeilen":$rows,"geraet":"${key.id}","ts":$ts,"sig":"${b64(signature)}","eph":"${b64(publicKey)}"}"""
                val reply = konto.request("POST", "/v1/web/sites/$tenant/console", request)
                // sid names the session in every poll, every input post and the final delete.
                val sid = lenient.decodeFromString<Sid>(reply).sid

                var channel: SecureChannel? = null
                // seit and zustand send the last seen state back with each poll.
                var seit = 0
                var zustand = "wartet"
                var pump: Job? = null

                try {
                    var state = lenient.decodeFromString<ConsoleState>(
                        konto.request("GET", "/v1/web/console/$sid?seit=$seit&zustand=$zustand")
                    )
                    while (true) {
                        // The check on channel makes the handshake happen once, even when later
                        // polls still report "offen".
                        if (state.zustand == "offen" && channel == null) {
                            // Der Agent weist sich über die Signatur des Transkripts aus.
                            val eph = dec(state.eph)
                            val transcript = Protocol.transcript(tenant, sid, publicKey, eph)
                            // On failure run returns, and the finally block still deletes the
                            // session.
                            if (!Protocol.verify(agentKey, transcript, dec(state.sig))) {
                                return@coroutineScope "Der Server hat sich nicht ausgewiesen – Sitzung abgebrochen"
                            }
                        // The key is derived only after the signature check passes; opened is a
                        // val so the pump lambda sees a non-null channel.
                        val opened = Protocol.channel(Protocol.ecdh(ephemeral.private, eph), transcript)
                            channel = opened
                            onOpen()
                            pump = launch {
                        // The loop suspends while the outbox is empty and posts entries one at a
                        // time in queue order.
                        for (entry in outbox) {
                                    val (richtung, data) = entry
                                    konto.request(
                                        "POST", "/v1/web/console/$sid/input",
                                        """{"daten":"${b64(opened.seal(richtung, data))}"}"""
                                    )
                                }
                            }
                        }

                        val current = channel
                        if (current != null) {
                            for (packet in state.daten) {
                                // Packets are opened in arrival order; any direction other than
                                // DATA is not passed on.
                                val (richtung, data) = current.open(dec(packet))
                                if (richtung == Protocol.DATA) onOutput(data)
                            }
                        }
                        seit = state.seit
                        zustand = state.zustand

                        // These checks come after the data loop, so output from the same poll is
                        // delivered before run returns.
                        if (state.zustand == "fehler") {
                            return@coroutineScope state.fehler.ifBlank { "Der Agent hat abgelehnt" }
                        }
                        if (state.zustand == "zu") {
                            return@coroutineScope "Die Sitzung ist beendet"
                        }

                        state = lenient.decodeFromString<ConsoleState>(
                            konto.request("GET", "/v1/web/console/$sid?seit=$seit&zustand=$zustand")
                        )
                    }
                    // The loop is left only by return or exception; the throw gives the block its
                    // String type.
                    @Suppress("UNREACHABLE_CODE")
                    throw IllegalStateException()
                } finally {
                    // coroutineScope waits for its children and the pump never finishes on its
                    // own, so without this cancel run would not return.
                    pump?.cancel()
                    // Die Sitzung wird am Server gelöscht, wie immer sie endet.
                    withContext(NonCancellable) {
                        // NonCancellable lets the delete suspend even when run was cancelled; its
                        // failure is swallowed so it cannot replace the result or the original
                        // exception.
                        try { konto.request("DELETE", "/v1/web/console/$sid") } catch (_: Exception) {}
                    }
                }
            }
}
