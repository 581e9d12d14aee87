// Stand-in for the machine an agent or the home backend reports on: a Proxmox host ("pve": guests, tasks, the
// backup job and its backup server) or a Linux VPS ("vps": containers). Both run systemd units and apt. It holds
// its state; every figure it reports is computed from that state and the time asked for.
package org.synonia.proxdash.stubs

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.sin
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.synonia.proxdash.BackupDone
import org.synonia.proxdash.BackupRun
import org.synonia.proxdash.BackupStatus
import org.synonia.proxdash.Behaelter
import org.synonia.proxdash.CloudAlert
import org.synonia.proxdash.Dienst
import org.synonia.proxdash.Dienste
import org.synonia.proxdash.Guest
import org.synonia.proxdash.Iface
import org.synonia.proxdash.JobResult
import org.synonia.proxdash.Netz
import org.synonia.proxdash.NvmeTemp
import org.synonia.proxdash.OpenPort
import org.synonia.proxdash.Overview
import org.synonia.proxdash.Pakete
import org.synonia.proxdash.PbsGroup
import org.synonia.proxdash.PbsStatus
import org.synonia.proxdash.PbsStore
import org.synonia.proxdash.Power
import org.synonia.proxdash.Sensors
import org.synonia.proxdash.Storage
import org.synonia.proxdash.Task

internal const val GB = 1024L * 1024 * 1024
internal fun jetzt() = System.currentTimeMillis() / 1000
private fun welle(t: Long, periode: Double, phase: Double = 0.0) = sin(t / periode + phase)
private fun r2(x: Double) = Math.round(x * 100) / 100.0
private fun f2(x: Double) = "%.2f".format(Locale.ROOT, x)
private val uhr = DateTimeFormatter.ofPattern("MMM dd HH:mm:ss", Locale.ENGLISH).withZone(ZoneId.systemDefault())

/** Ein Gast; [last] ist seine CPU-Last in Prozent, solange er läuft. */
class Gast(val vmid: Int, val name: String, val type: String, val cpus: Double, val maxmem: Long, val maxdisk: Long,
           val last: Double, val mem: Long, val disk: Long?, val tags: String? = null) {
    @Volatile var status = "running"
    @Volatile var seit = 0L
    val gruppe get() = (if (type == "qemu") "vm/" else "ct/") + vmid
    val groesse get() = disk ?: (maxdisk / 2)
}

class Aufgabe(val upid: String, val type: String, val id: String, val start: Long, var end: Long?, var status: String, val log: MutableList<String>)

class Einheit(val name: String, val text: String, var aktiv: String, var unter: String, val wache: Boolean) {
    val journal = mutableListOf<String>()
}

class Paket(val name: String, var version: String, var neu: String?, val sicherheit: Boolean = false, val kernel: Boolean = false)

private class Schnittstelle(val name: String, val zustand: String, val rx: Long, val tx: Long, val adressen: List<String>)
private class Aktualisierung(val start: Long, val liste: List<Triple<String, String, String>>) { var fertig = false }
private class Sicherung(val start: Long, val gaeste: List<Gast>, val aufgabe: Aufgabe)

class Knoten(val name: String, val art: String) {
    private val pve = art == "pve"
    val t0 = jetzt()
    @Volatile var bootAt = t0 - if (pve) 1_987_200L else 3_456_000L
    val gaeste = mutableListOf<Gast>()
    val aufgaben = mutableListOf<Aufgabe>()               // älteste zuerst
    val gruppen = LinkedHashMap<String, PbsGroup>()       // Backup-Gruppen im PBS
    val einheiten = mutableListOf<Einheit>()
    val pakete = mutableListOf<Paket>()
    val behaelter = mutableListOf<Behaelter>()
    @Volatile var neustartNoetig = !pve
    /** Dauer der Sicherung je Gast. */
    private val sicherungMs = 1500L
    private val cores = if (pve) 16 else 4
    private val memTotal = if (pve) 64 * GB else 8 * GB
    private val root = if (pve) 38 * GB to 94 * GB else 71 * GB to 80 * GB
    private val netz: List<Schnittstelle>
    private val horcht: List<OpenPort>
    private var lauf: Aktualisierung? = null
    private var sicherung: Sicherung? = null
    private var pid = 0x1a2b

    init {
        if (pve) {
            gaeste += listOf(
                Gast(101, "docker", "lxc", 6.0, 8 * GB, 80 * GB, 12.0, 6 * GB, 41 * GB),
                Gast(103, "pihole", "lxc", 1.0, GB / 2, 4 * GB, 1.0, GB / 5, GB),
                Gast(110, "nextcloud", "lxc", 4.0, 6 * GB, 200 * GB, 7.0, 3 * GB, 120 * GB, "cloud;daten"),
                Gast(126, "truenas", "qemu", 4.0, 16 * GB, 64 * GB, 31.0, 11 * GB, null, "nas"),
                Gast(142, "gitea", "lxc", 2.0, 2 * GB, 32 * GB, 3.0, GB, 14 * GB),
                Gast(150, "win11-test", "qemu", 4.0, 8 * GB, 64 * GB, 18.0, 6 * GB, null),
            )
            gaeste.forEach { it.seit = bootAt + 60 }
            gaeste.last().status = "stopped"
            aufgabe("vzdump", "", t0 - 90 * 3600, t0 - 89 * 3600, "OK", gaeste.map { "INFO: Finished Backup of VM ${it.vmid}" })
            aufgabe("vzstart", "142", t0 - 26 * 3600, t0 - 26 * 3600 + 4, "OK", listOf("starting CT 142", "TASK OK"))
            val fehler = gaeste.last()
            aufgabe("vzdump", "", t0 - 9 * 3600, t0 - 8 * 3600, "job errors",
                gaeste.map { if (it == fehler) "ERROR: Backup of VM ${it.vmid} failed - VM is locked (snapshot)" else "INFO: Finished Backup of VM ${it.vmid}" } +
                    "TASK ERROR: job errors")
            gaeste.forEach { g ->
                gruppen[g.gruppe] = if (g == fehler) PbsGroup(g.gruppe, 3, t0 - 89 * 3600, g.groesse)
                                    else PbsGroup(g.gruppe, 14, t0 - 8 * 3600, g.groesse, "ok")
            }
            einheiten += listOf(
                Einheit("pveproxy", "PVE API Proxy Server", "active", "running", true),
                Einheit("pvedaemon", "PVE API Daemon", "active", "running", false),
                Einheit("pve-cluster", "The Proxmox VE cluster filesystem", "active", "running", false),
                Einheit("ssh", "OpenBSD Secure Shell server", "active", "running", true),
                Einheit("chrony", "chrony, an NTP client/server", "active", "running", false),
            )
            pakete += listOf(
                Paket("pve-manager", "8.4.1", "8.4.5"),
                Paket("proxmox-kernel-6.8", "6.8.12-9", "6.8.12-11", kernel = true),
                Paket("libssl3", "3.0.15-1~deb12u1", "3.0.16-1~deb12u1", sicherheit = true),
                Paket("tzdata", "2024b-0+deb12u1", "2025b-0+deb12u1"),
            )
            netz = listOf(
                Schnittstelle("vmbr0", "up", 240_000, 90_000, listOf("192.168.1.10/24")),
                Schnittstelle("eno1", "up", 240_000, 90_000, emptyList()),
                Schnittstelle("tailscale0", "up", 3_000, 1_200, listOf("100.101.7.3/32")),
                Schnittstelle("lo", "unknown", 5_000, 5_000, listOf("127.0.0.1/8")),
            )
            horcht = listOf(OpenPort(22, "0.0.0.0", "sshd", true), OpenPort(8006, "0.0.0.0", "pveproxy", true),
                OpenPort(3128, "0.0.0.0", "spiceproxy", true), OpenPort(111, "0.0.0.0", "rpcbind", true),
                OpenPort(85, "127.0.0.1", "pvedaemon", false))
        } else {
            behaelter += listOf(
                Behaelter("traefik", "traefik:v3.1", "running", "Up 3 weeks", null, t0 - 1_900_000),
                Behaelter("app-web", "ghcr.io/example/app:1.8.2", "running", "Up 2 days (healthy)", "healthy", t0 - 180_000),
                Behaelter("app-worker", "ghcr.io/example/app:1.8.2", "running", "Up 2 days (healthy)", "healthy", t0 - 180_000),
                Behaelter("postgres", "postgres:17-alpine", "running", "Up 3 weeks", null, t0 - 1_900_000),
                Behaelter("backup-cron", "offen/docker-volume-backup:v2", "exited", "Exited (0) 5 hours ago", null, t0 - 18_000),
            )
            einheiten += listOf(
                Einheit("nginx", "A high performance web server", "active", "running", true),
                Einheit("postgresql@16-main", "PostgreSQL Cluster 16-main", "active", "running", true),
                Einheit("ssh", "OpenBSD Secure Shell server", "active", "running", true),
                Einheit("redis-server", "Advanced key-value store", "failed", "failed", false),
                Einheit("docker", "Docker Application Container Engine", "active", "running", false),
                Einheit("cron", "Regular background program processing daemon", "active", "running", false),
            )
            pakete += listOf(
                Paket("openssl", "3.0.15-1~deb12u1", "3.0.16-1~deb12u1", sicherheit = true),
                Paket("libssl3", "3.0.15-1~deb12u1", "3.0.16-1~deb12u1", sicherheit = true),
                Paket("curl", "7.88.1-10+deb12u8", "7.88.1-10+deb12u12", sicherheit = true),
                Paket("linux-image-amd64", "6.1.119-1", "6.1.129-1", kernel = true),
                Paket("docker-ce", "5:27.3.1-1~debian.12~bookworm", "5:27.5.1-1~debian.12~bookworm"),
                Paket("tzdata", "2024b-0+deb12u1", "2025b-0+deb12u1"),
            )
            netz = listOf(
                Schnittstelle("eth0", "up", 16_000, 44_000, listOf("203.0.113.24/24", "2001:db8:24::1/64")),
                Schnittstelle("wg0", "up", 100, 140, listOf("10.8.0.1/24")),
                Schnittstelle("docker0", "down", 0, 0, listOf("172.17.0.1/16")),
                Schnittstelle("lo", "unknown", 700, 700, listOf("127.0.0.1/8")),
            )
            horcht = listOf(OpenPort(22, "0.0.0.0", "sshd", true), OpenPort(80, "0.0.0.0", "docker-proxy", true),
                OpenPort(443, "0.0.0.0", "docker-proxy", true), OpenPort(5432, "127.0.0.1", "docker-proxy", false),
                OpenPort(51820, "0.0.0.0", null, true))
        }
        einheiten.forEach { e ->
            if (e.aktiv == "failed") listOf("Starting ${e.name}.service - ${e.text}...",
                "${e.name}.service: Main process exited, code=exited, status=1/FAILURE",
                "${e.name}.service: Failed with result 'exit-code'.", "Failed to start ${e.name}.service - ${e.text}.")
                .forEach { journal(e, it, t0 - 7200) }
            else journal(e, "Started ${e.name}.service - ${e.text}.", bootAt + 20)
        }
    }

    private fun journal(e: Einheit, text: String, t: Long = jetzt()) { e.journal += "${uhr.format(Instant.ofEpochSecond(t))} $name systemd[1]: $text" }

    /**
     * Proxmox builds the UPID from the worker's real PID, that process's start time, the task
     * start and the user who started the task. Here the PID is only a counter raised for each
     * task, the second field is that counter times seven, and the user is always root@pam, so a
     * UPID is unique only within one Knoten.
     */
    private fun aufgabe(type: String, id: String, start: Long, end: Long?, status: String, log: List<String>) =
        Aufgabe("UPID:$name:%08X:%08X:%08X:$type:$id:root@pam:".format(++pid, pid * 7, start), type, id, start, end, status,
            log.toMutableList()).also { aufgaben += it }

    fun laeuft() = jetzt() >= bootAt
    @Synchronized fun gast(vmid: Int) = gaeste.find { it.vmid == vmid }
    @Synchronized fun einheit(name: String) = einheiten.find { it.name == name || "${it.name}.service" == name }
    fun version(paket: String) = pakete.find { it.name == paket }?.version

    // ── Kennzahlen ───────────────────────────────────────────────────────────

    private fun laufend() = if (pve) gaeste.count { it.status == "running" } else behaelter.count { it.status == "running" }
    private fun cpu(t: Long) = r2(
        if (pve) 3.0 + gaeste.filter { it.status == "running" }.sumOf { it.last * it.cpus / cores } + 2 * welle(t, 40.0)
        else 4.0 + 1.5 * laufend() + 3 * welle(t, 30.0, 1.0))
    private fun memUsed(t: Long) = (if (pve) 5 * GB / 2 + gaeste.filter { it.status == "running" }.sumOf { it.mem }
                                    else 6 * GB / 5 + laufend() * 3 * GB / 5) + (GB / 2 * welle(t, 90.0)).toLong()
    private fun last(t: Long) = r2(cpu(t) / 100 * cores * 0.6)
    private fun pbsUsed() = gruppen.values.sumOf { it.size * it.count } / 6
    private fun rootPct() = r2(root.first * 100.0 / root.second)
    private fun leistung(t: Long) = r2(32 + 3.5 * laufend() + cpu(t) * 0.8)

    @Synchronized fun overview(t: Long = jetzt()) = Overview(
        node = name, pve_version = if (pve) "pve-manager/${version("pve-manager")}/a7f3c2d1" else null, uptime = max(0L, t - bootAt),
        cpu = cpu(t), cpus = cores, cpu_model = if (pve) "AMD Ryzen 7 5700G" else "Intel Xeon (Skylake)",
        loadavg = listOf(last(t), last(t - 300), last(t - 900)).map(::f2),
        mem_used = memUsed(t), mem_total = memTotal, swap_total = if (pve) 8 * GB else 0,
        root_used = root.first, root_total = root.second,
        guests_total = if (pve) gaeste.size else behaelter.size, guests_running = laufend(),
        storage = if (pve) listOf(
            Storage("local-lvm", "lvmthin", true, gaeste.sumOf { if (it.type == "lxc") it.groesse else it.maxdisk / 2 }, 930 * GB),
            Storage("local", "dir", true, root.first, root.second),
            Storage("pbs-nas", "pbs", true, pbsUsed(), 3600 * GB),
        ) else listOf(Storage("/", "ext4", true, root.first, root.second), Storage("/var/lib/docker", "ext4", true, 122 * GB, 200 * GB)),
        os = if (pve) null else "Debian GNU/Linux 12 (bookworm)",
        nodes_total = if (pve) 1 else null, nodes_online = if (pve) 1 else null,
    )

    @Synchronized fun guests(t: Long = jetzt()): List<Guest> {
        sicherungPruefen()
        val gesichert = sicherung?.let { s -> s.gaeste.getOrNull(((System.currentTimeMillis() - s.start) / sicherungMs).toInt())?.vmid }
        return gaeste.map { g ->
            val an = g.status == "running"
            Guest(g.vmid, g.name, g.type, g.status, if (an) r2(max(0.1, g.last + 2 * welle(t + g.vmid, 20.0))) else 0.0, g.cpus,
                if (an) g.mem else 0, g.maxmem, g.disk, g.maxdisk, if (an) max(0L, t - g.seit) else 0, g.tags,
                if (g.vmid == gesichert) "backup" else null, name)
        }
    }

    /**
     * The user of every task is fixed at root@pam, whereas Proxmox lists the user or API token
     * that started it.
     */
    @Synchronized fun tasks(): List<Task> = aufgaben.reversed().map { Task(it.upid, it.type, it.id, "root@pam", it.start, it.end, it.status) }
    @Synchronized fun aufgabe(upid: String) = aufgaben.find { it.upid == upid }

    @Synchronized fun pbs(): PbsStatus {
        sicherungPruefen()
        val used = pbsUsed()
        return PbsStatus(listOf(PbsStore("nas", used, 3600 * GB, 3600 * GB - used, 6.0)), gruppen.values.toList())
    }

    @Synchronized fun sensors(t: Long = jetzt()): Sensors {
        val c = cpu(t)
        val mem = r2(memUsed(t) * 100.0 / memTotal)
        return if (pve) Sensors(cpu_temp = r2(36 + c * 0.45), cpu_freq = r2(3200 + 600 * welle(t, 25.0)), cpu_usage = c, load1 = last(t),
            mem_pct = mem, rack_watt = leistung(t), nvme = listOf(NvmeTemp("nvme0n1", r2(40 + c * 0.2)), NvmeTemp("nvme1n1", r2(38 + c * 0.15))))
        else Sensors(cpu_usage = c, load1 = last(t), mem_pct = mem)
    }

    @Synchronized fun power(t: Long = jetzt()) =
        Power(leistung(t), r2(230 + 1.5 * welle(t, 13.0)), r2(1234.5 + leistung(t) * (t - t0) / 3_600_000.0), r2(24 + welle(t, 600.0)), true)

    @Synchronized fun alerts(t: Long = jetzt()): List<CloudAlert> {
        sicherungPruefen()
        val a = mutableListOf<CloudAlert>()
        einheiten.filter { it.aktiv == "failed" }.forEach { a += CloudAlert("crit", "Dienst ${it.name} fehlgeschlagen") }
        if (rootPct() >= 85) a += CloudAlert("warn", "/ ${rootPct().toInt()} % voll")
        gruppen.values.filter { t - it.last > 36 * 3600 }.forEach { a += CloudAlert("warn", "Backup ${it.id} älter als 36 h") }
        pakete.count { it.neu != null && it.sicherheit }.takeIf { it > 0 }?.let { a += CloudAlert("warn", if (it == 1) "1 Sicherheitsaktualisierung offen" else "$it Sicherheitsaktualisierungen offen") }
        if (neustartNoetig) a += CloudAlert("info", "Neustart nötig nach Aktualisierung")
        return a
    }

    @Synchronized fun dienste(): Dienste {
        fun d(e: Einheit) = Dienst(e.name, e.aktiv, e.unter, e.text)
        return Dienste(einheiten.size, einheiten.count { it.unter == "running" }, einheiten.filter { it.aktiv == "failed" }.map(::d),
            einheiten.filter { it.wache }.map(::d))
    }

    @Synchronized fun paketStand() = Pakete("apt", pakete.count { it.neu != null }, pakete.count { it.neu != null && it.sicherheit }, neustartNoetig, false)

    fun netz(t: Long = jetzt()) = Netz(netz.map { s ->
        val dt = max(0L, t - bootAt)
        Iface(s.name, s.zustand, s.rx * dt, s.tx * dt, s.adressen)
    }, horcht)

    @Synchronized fun container(): List<Behaelter> = behaelter.toList()

    /** Ein Verlaufspunkt (Schlüssel wie der Verlauf des Agenten). */
    @Synchronized fun punkt(t: Long): JsonObject = buildJsonObject {
        put("t", t); put("cpu", cpu(t)); put("mem", r2(memUsed(t) * 100.0 / memTotal)); put("disk_pct", rootPct())
        put("load", last(t)); put("running", laufend())
        if (pve) { put("cpu_temp", r2(36 + cpu(t) * 0.45)); put("pbs_used", pbsUsed()); put("watt", leistung(t)) }
    }

    /** Punkte von [von] bis [bis], höchstens etwa 360, mindestens einer je Minute. */
    fun verlauf(von: Long, bis: Long): List<JsonObject> = (von..bis step max(60L, (bis - von) / 360)).map(::punkt)

    // ── Aktionen ─────────────────────────────────────────────────────────────

    /** Gast-Aktion wie Proxmox: ändert den Zustand und legt eine Aufgabe an. */
    @Synchronized fun aktion(type: String, vmid: Int, act: String): Aufgabe {
        val g = gaeste.find { it.vmid == vmid && it.type == type } ?: throw Fehler(404, "Gast $type/$vmid gibt es nicht")
        val an = g.status == "running"
        // Only these four actions are known, so the suspend and resume actions that Proxmox offers
        // for guests give 400 here.
        if (act !in listOf("start", "stop", "shutdown", "reboot")) throw Fehler(400, "Unbekannte Aktion: $act")
        if (act == "start" && an) throw Fehler(409, "${g.name} läuft bereits")
        if (act != "start" && !an) throw Fehler(409, "${g.name} läuft nicht")
        // In Proxmox the call returns while the task still runs, and the guest changes state only
        // as the task runs (a shutdown can also time out). Here the state changes at once, and the
        // task logged below is already finished with OK, two seconds after its start.
        when (act) {
            "start", "reboot" -> { g.status = "running"; g.seit = jetzt() }
            else -> g.status = "stopped"
        }
        val wort = mapOf("start" to "starting", "stop" to "stopping", "shutdown" to "shutting down", "reboot" to "rebooting")[act]
        val t = jetzt()
        return aufgabe((if (type == "qemu") "qm" else "vz") + act, "$vmid", t, t + 2, "OK",
            listOf("$wort ${if (type == "qemu") "VM" else "CT"} $vmid (${g.name})", "TASK OK"))
    }

    /** Einen systemd-Dienst neu starten. */
    @Synchronized fun dienstNeustart(e: Einheit) {
        listOf("Stopping ${e.name}.service - ${e.text}...", "Stopped ${e.name}.service - ${e.text}.",
            "Starting ${e.name}.service - ${e.text}...", "Started ${e.name}.service - ${e.text}.").forEach { journal(e, it) }
        e.aktiv = "active"; e.unter = "running"
    }

    /** Neustart des Rechners: 3 s weg, danach Uhr neu, Gäste wieder an. */
    @Synchronized fun neustarten() {
        bootAt = jetzt() + 3
        neustartNoetig = false
        // Every guest that was running counts as running again after the reboot, with its uptime
        // starting 30 s after bootAt, and every stopped guest stays stopped. On a real Proxmox
        // host the guests go down, and only those set to start at boot come back.
        gaeste.filter { it.status == "running" }.forEach { it.seit = bootAt + 30 }
    }

    /** apt-Aktualisierung starten; false, wenn schon eine läuft. Je Paket 0,4 s. */
    @Synchronized fun upgradeStarten(): Boolean {
        if (lauf?.fertig == false) return false
        lauf = Aktualisierung(System.currentTimeMillis(), pakete.filter { it.neu != null }.map { Triple(it.name, it.version, it.neu!!) })
        return true
    }

    /** Stand der letzten Aktualisierung; schließt sie ab, sobald ihre Zeit um ist. */
    @Synchronized fun upgradeStand(): JobResult {
        val l = lauf ?: return JobResult(fertig = true, ok = true, zustand = "nie")
        val n = ((System.currentTimeMillis() - l.start) / 400).toInt()
        if (!l.fertig && n > l.liste.size) {
            l.liste.forEach { (p, _, neu) -> pakete.find { it.name == p }?.let { if (it.kernel) neustartNoetig = true; it.version = neu; it.neu = null } }
            l.fertig = true
        }
        val zeilen = mutableListOf("Paketlisten werden gelesen… Fertig",
            "${l.liste.size} aktualisiert, 0 neu installiert, 0 zu entfernen und 0 nicht aktualisiert.")
        l.liste.take(n).forEach { (p, alt, neu) -> zeilen += "Entpacken von $p ($neu) über ($alt) …"; zeilen += "$p ($neu) wird eingerichtet …" }
        if (l.fertig) zeilen += if (neustartNoetig) "*** Neustart erforderlich ***" else "Fertig."
        return JobResult(true, true, zeilen.joinToString("\n"), "", if (!l.fertig) "laeuft" else if (neustartNoetig) "fertig-neustart" else "fertig")
    }

    // ── Sicherung (vzdump) ───────────────────────────────────────────────────

    @Synchronized fun sicherungStarten(): BackupRun {
        sicherungPruefen()
        if (sicherung != null) return BackupRun(false, "läuft bereits", "Die Sicherung läuft noch")
        val auf = aufgabe("vzdump", "", jetzt(), null, "running", listOf("INFO: starting new backup job: vzdump --all 1 --storage pbs-nas --mode snapshot"))
        sicherung = Sicherung(System.currentTimeMillis(), gaeste.toList(), auf)
        return BackupRun(true, null, "Sicherung von ${gaeste.size} Gästen gestartet")
    }

    /** Schließt eine abgelaufene Sicherung ab: Gruppen im PBS, Aufgabe und ihr Protokoll. */
    private fun sicherungPruefen() {
        val s = sicherung ?: return
        if (System.currentTimeMillis() - s.start < sicherungMs * s.gaeste.size) return
        val t = jetzt()
        s.gaeste.forEach { g ->
            gruppen[g.gruppe] = PbsGroup(g.gruppe, (gruppen[g.gruppe]?.count ?: 0) + 1, t, g.groesse, "ok")
            s.aufgabe.log += "INFO: Finished Backup of VM ${g.vmid}"
        }
        s.aufgabe.log += "TASK OK"
        s.aufgabe.end = t; s.aufgabe.status = "OK"
        sicherung = null
    }

    @Synchronized fun sicherungStand(): BackupStatus {
        sicherungPruefen()
        val letzte = aufgaben.lastOrNull { it.type == "vzdump" && it.end != null }
        val basis = BackupStatus(job = "taeglich", gaeste = gaeste.size, storage = "pbs-nas", zeitplan = "02:00",
            state = letzte?.status, letzter_ok = letzte?.let { it.status == "OK" })
        val s = sicherung ?: return basis
        val ms = System.currentTimeMillis() - s.start
        val n = (ms / sicherungMs).toInt()
        val prozent = (ms % sicherungMs * 100 / sicherungMs).toInt()
        val g = s.gaeste[n]
        fun gib(x: Long) = "%.1f GiB".format(Locale.ROOT, x.toDouble() / GB)
        return basis.copy(laeuft = true, state = "läuft", fortschritt = r2((n * 100.0 + prozent) / s.gaeste.size),
            aktuell = "${g.vmid}", aktuell_prozent = prozent, geschwindigkeit_mbs = r2(g.groesse / 1048576.0 / (sicherungMs / 1000.0)),
            laufzeit = "%d:%02d".format(ms / 60000, ms / 1000 % 60),
            erledigt = s.gaeste.take(n).map { BackupDone("${it.vmid}", "%.1f s".format(Locale.ROOT, sicherungMs / 1000.0), gib(it.groesse)) })
    }
}
