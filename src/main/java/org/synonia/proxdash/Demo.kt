/*
 * Supplies fixed demo data for two demo tenants, a PVE-type site and a VPS-type site. Only the
 * overview figures move: cpu and memory follow sine waves of the current epoch second. Timestamps
 * in sites, pbs, tasks and containers are computed relative to now. Functions that take t default
 * to the current time, and a fixed t makes their output reproducible. guests, services, netz and
 * packages are vals built once.
 */
package org.synonia.proxdash

import kotlin.math.sin
import kotlinx.serialization.json.JsonPrimitive

/**
 * Demo-Datensatz: EIN Konto mit zwei Standorten – ein PVE-Homelab und ein Linux-VPS –
 * inkl. Dienste-/Netz-/Paket-Daten. Auslastungswerte schwanken zeitabhängig.
 */
object Demo {
    const val PVE = "demo-pve"
    const val VPS = "demo-vps"
    /**
     * 1024³ = 1,073,741,824 bytes. It is internal so the module's other files can size values the
     * same way.
     */
    internal const val GB = 1024L * 1024 * 1024

    /**
     * Epoch seconds. Integer division drops the milliseconds.
     */
    private fun now() = System.currentTimeMillis() / 1000
    /**
     * The result lies between -1 and 1. period is seconds per radian, so one full cycle takes
     * 2π·period seconds. For example, period 40 gives about 251 s.
     */
    private fun wave(t: Long, period: Double, phase: Double = 0.0) = sin(t / period + phase)

    /**
     * Only these two exact ids count as demo. Every other tenant string is treated as real.
     */
    fun isDemo(tenant: String): Boolean = tenant == PVE || tenant == VPS

    /**
     * One fixed list for the PVE site; guests is this same instance on every read.
     */
    val guests: List<Guest> = listOf(
        Guest(101, "docker", "lxc", "running", cpu = 12.0, cpus = 6.0, mem = 6 * GB, maxmem = 8 * GB, disk = 41 * GB, maxdisk = 80 * GB, uptime = 912_000, node = "pve1"),
        Guest(103, "cloudflared", "lxc", "running", cpu = 1.0, cpus = 1.0, mem = 256 * 1024 * 1024L, maxmem = 512 * 1024 * 1024L, disk = GB, maxdisk = 4 * GB, uptime = 1_900_000, node = "pve1"),
        Guest(104, "grafana", "lxc", "running", cpu = 4.0, cpus = 2.0, mem = 2 * GB, maxmem = 4 * GB, disk = 9 * GB, maxdisk = 20 * GB, uptime = 1_900_000, node = "pve1"),
        Guest(110, "nextcloud", "lxc", "running", cpu = 7.0, cpus = 4.0, mem = 3 * GB, maxmem = 6 * GB, disk = 120 * GB, maxdisk = 200 * GB, uptime = 640_000, tags = "cloud;daten", node = "pve1"),
        Guest(126, "truenas", "qemu", "running", cpu = 31.0, cpus = 4.0, mem = 11 * GB, maxmem = 16 * GB, maxdisk = 64 * GB, uptime = 600_000, tags = "nas", node = "pve1"),
        Guest(135, "wordpress", "lxc", "running", cpu = 2.0, cpus = 2.0, mem = GB, maxmem = 2 * GB, disk = 6 * GB, maxdisk = 16 * GB, uptime = 86_400, node = "pve1"),
        Guest(142, "gitea", "lxc", "running", cpu = 3.0, cpus = 2.0, mem = GB, maxmem = 2 * GB, disk = 14 * GB, maxdisk = 32 * GB, uptime = 300_000, node = "pve1"),
        Guest(139, "macos-test", "qemu", "stopped", cpus = 4.0, maxmem = 8 * GB, maxdisk = 96 * GB, node = "pve1"),
        Guest(150, "win11-test", "qemu", "stopped", cpus = 4.0, maxmem = 8 * GB, maxdisk = 64 * GB, node = "pve1"),
    )

    /**
     * Any tenant other than PVE, including unknown ones, gets the VPS figures.
     */
    fun overview(tenant: String, t: Long = now()): Overview = if (tenant == PVE) {
        // 23 ± 9 keeps cpu between 14 and 32. At t/40 = π/2 the wave is 1, which gives 32.
        val cpu = 23.0 + 9 * wave(t, 40.0)
        // 41 GB ± 2 GB, so 39–43 GB of the 64 GB total. toLong truncates the fraction of a byte.
        val mem = (41L * GB + 2.0 * GB * wave(t, 90.0)).toLong()
        Overview(
            node = "pve1", pve_version = "pve-manager/8.4.1/demo", uptime = 1_987_200,
            cpu = cpu, cpus = 16, cpu_model = "AMD Ryzen 7 5700G",
            loadavg = listOf("1.42", "1.10", "0.98"),
            mem_used = mem, mem_total = 64 * GB, swap_total = 8 * GB,
            root_used = 38 * GB, root_total = 94 * GB, guests_total = 9, guests_running = 7,
            storage = listOf(
                Storage("local-lvm", "lvmthin", true, 412 * GB, 930 * GB),
                Storage("nas-backup", "nfs", true, 5300 * GB, 7200 * GB),
                Storage("local", "dir", true, 38 * GB, 94 * GB),
            ),
            nodes_online = 1, nodes_total = 1,
        )
    } else {
        val cpu = 8.0 + 5 * wave(t, 30.0, 1.0)
        // GB * wave / 2 swings by half a gigabyte, so memory stays between 4.5 and 5.5 GB of 8 GB.
        val mem = (5L * GB + GB * wave(t, 70.0) / 2).toLong()
        // guests_total 6 and guests_running 5 agree with containers(), which has six entries, five
        // of them running.
        Overview(
            node = "web01", uptime = 3_456_000, cpu = cpu, cpus = 4,
            cpu_model = "Intel Xeon (Skylake)",
            loadavg = listOf("0.21", "0.18", "0.15"),
            mem_used = mem, mem_total = 8 * GB, root_used = 71 * GB, root_total = 80 * GB,
            guests_total = 6, guests_running = 5,
            storage = listOf(Storage("/", "ext4", true, 71 * GB, 80 * GB), Storage("/var/lib/docker", "ext4", true, 122 * GB, 200 * GB)),
            os = "Debian GNU/Linux 12 (bookworm)",
        )
    }

    /**
     * The alerts mirror the other demo data. The VPS crit matches the failed redis-server in
     * services, and "/ 89 %" comes from 71 of 80 GB root, which is 88.75 %. The PVE warning
     * matches the vm/139 backup group, which is 90 hours old in pbs().
     */
    fun alerts(tenant: String): List<CloudAlert> = if (tenant == PVE) {
        listOf(CloudAlert("warn", "Backup vm/139 älter als 36 h"))
    } else {
        listOf(
            CloudAlert("crit", "Dienst redis-server fehlgeschlagen"),
            CloudAlert("warn", "/ 89 % voll"),
            CloudAlert("warn", "3 Sicherheitsaktualisierungen offen"),
        )
    }

    /**
     * Each pair becomes a boolean JsonPrimitive. If a key repeats, associate keeps the last pair's
     * value.
     */
    private fun features(vararg on: Pair<String, Boolean>): Map<String, JsonPrimitive> =
        on.associate { it.first to JsonPrimitive(it.second) }

    /**
     * A custom getter, unlike guests, rebuilds both sites on every read. Each access therefore
     * calls overview() again and gets fresh cpu and memory values.
     */
    val sites: List<KontoSite> get() {
        // last_seen is set at call time, so demo sites never look stale.
        fun site(id: String, name: String, meta: SiteMeta, ov: Overview, al: List<CloudAlert>) = KontoSite(
            tenant = id, label = name, online = true, last_seen = now(), agent_version = "0.6.0",
            meta = meta, overview = ov, alerts = al,
        )
        val homelab = site(
            PVE, "Homelab Keller (Demo)",
            SiteMeta("pve", features("pbs" to true, "konsole" to false, "zweitfaktor" to false, "sensors" to true)),
            overview(PVE), alerts(PVE),
        )
        val web = site(
            VPS, "web01 Frankfurt (Demo)",
            SiteMeta("vps", features("fernzugriff" to false, "zweitfaktor" to false, "wachliste" to true, "container" to true)),
            overview(VPS), alerts(VPS),
        )
        return listOf(homelab, web)
    }

    /**
     * Every group except vm/139 has its last backup 9 hours before t. vm/139 is 90 hours old and
     * is built without a status argument.
     */
    fun pbs(t: Long = now()): PbsStatus = PbsStatus(
        datastores = listOf(PbsStore("nas", 1_840L * GB, 3_600L * GB, 1_760L * GB, 14.2)),
        groups = listOf(
            PbsGroup("ct/101", 14, t - 9 * 3600, 48 * GB, "ok"), PbsGroup("ct/103", 14, t - 9 * 3600, GB, "ok"),
            PbsGroup("ct/104", 14, t - 9 * 3600, 6 * GB, "ok"), PbsGroup("ct/110", 14, t - 9 * 3600, 118 * GB, "ok"),
            PbsGroup("vm/126", 9, t - 9 * 3600, 210 * GB, "ok"), PbsGroup("ct/135", 14, t - 9 * 3600, 11 * GB, "ok"),
            PbsGroup("ct/142", 14, t - 9 * 3600, 33 * GB, "ok"), PbsGroup("vm/139", 3, t - 90 * 3600, 96 * GB),
        ),
    )

    /**
     * Durations follow from the offsets: the first vzdump runs one hour, vzstart 10 seconds, and
     * the failed vzdump for 139 one hour.
     */
    fun tasks(t: Long = now()): List<Task> = listOf(
        Task("1", "vzdump", "", "root@pam", t - 9 * 3600, t - 8 * 3600, "OK"),
        Task("2", "vzstart", "135", "root@pam", t - 24 * 3600, t - 24 * 3600 + 10, "OK"),
        Task("3", "vzdump", "139", "root@pam", t - 90 * 3600, t - 89 * 3600, "job errors"),
    )

    // ── VPS-Daten (Dienste/Netz/Pakete) ────────────

    val services: Dienste = Dienste(
        84, 41,
        listOf(Dienst("redis-server", "failed", "failed", "Advanced key-value store")),
        listOf(
            Dienst("nginx", "active", "running", "A high performance web server"),
            Dienst("postgresql@16-main", "active", "running", "PostgreSQL Cluster 16-main"),
            Dienst("ssh", "active", "running", "OpenBSD Secure Shell server"),
        ),
    )

    val netz: Netz = Netz(
        schnittstellen = listOf(
            Iface("eth0", "up", 48_300_000_000, 131_900_000_000, listOf("203.0.113.24/24", "2001:db8:24::1/64")),
            Iface("lo", "unknown", 2_100_000_000, 2_100_000_000, listOf("127.0.0.1/8")),
            Iface("wg0", "up", 310_000_000, 420_000_000, listOf("10.8.0.1/24")),
            Iface("docker0", "down", 0, 0, listOf("172.17.0.1/16")),
            Iface("br-4f1c2a9d8e70", "up", 9_400_000_000, 7_800_000_000, listOf("172.18.0.1/16")),
            Iface("veth3a91c2e", "up", 5_100_000_000, 4_000_000_000),
            Iface("veth7be0412", "up", 2_900_000_000, 2_200_000_000),
            Iface("vethc04d9aa", "up", 1_400_000_000, 1_600_000_000),
        ),
        horcht = listOf(
            OpenPort(22, "0.0.0.0", "sshd", true), OpenPort(80, "0.0.0.0", "docker-proxy", true),
            OpenPort(443, "0.0.0.0", "docker-proxy", true), OpenPort(5432, "127.0.0.1", "docker-proxy", false),
            OpenPort(6379, "127.0.0.1", "redis-server", false), OpenPort(9100, "127.0.0.1", "node_exporter", false),
            OpenPort(51820, "0.0.0.0", null, true),
        ),
    )

    val packages: Pakete = Pakete("apt", 12, 3, automatik = false, neustart_noetig = true)

    /**
     * The start offsets fit the status texts. 1,900,000 s is about 22 days ("Up 3 weeks"), and
     * 180,000 s is 50 hours ("Up 2 days").
     */
    fun containers(t: Long = now()): List<Behaelter> = listOf(
        Behaelter("traefik", "traefik:v3.1", "running", "Up 3 weeks", null, t - 1_900_000),
        Behaelter("app-web", "ghcr.io/example/app:1.8.2", "running", "Up 2 days (healthy)", "healthy", t - 180_000),
        Behaelter("app-worker", "ghcr.io/example/app:1.8.2", "running", "Up 2 days (healthy)", "healthy", t - 180_000),
        Behaelter("postgres", "postgres:17-alpine", "running", "Up 3 weeks", null, t - 1_900_000),
        Behaelter("redis", "redis:7-alpine", "running", "Up 3 weeks", null, t - 1_900_000),
        Behaelter("backup-cron", "offen/docker-volume-backup:v2", "exited", "Exited (0) 5 hours ago", null, t - 2_000_000),
    )
}
