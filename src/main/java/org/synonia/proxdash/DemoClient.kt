/*
 * Serves synthetic, time-varying monitoring data for one demo tenant with no network access. load
 * returns a map of JSON strings, one per section: PVE tenants get guests, pbs and tasks, and the
 * other tenants get dienste, pakete, netz and container. loadHistory builds sampled metric series.
 * Most values come from sine waves of the current epoch seconds, so successive calls differ. load
 * also sets the inherited agentLastSeen and agentVersion.
 */
package org.synonia.proxdash

import kotlin.math.max
import kotlin.math.sin
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Lokale Beispieldaten ohne Netz: liefert zeitabhängige synthetische Werte für die Demo-Sites.
 * Die synthetische PVE-Node bringt 2 NVMe-Sensoren mit.
 */
class DemoClient(private val tenant: String) : CloudClient() {

    /**
     * Takes the first demo site whose tenant matches; first throws if no site matches.
     */
    override val label get() = Demo.sites.first { it.tenant == tenant }.label
    override val art get() = if (tenant == Demo.PVE) "pve" else "vps"

    override fun load(): Map<String, String> {
        val nowSec = System.currentTimeMillis() / 1000
        // Demo-Agent: wirkt stets frisch verbunden.
        agentLastSeen = nowSec
        agentVersion = "0.6.0"
        return buildMap {
            put("overview", json.encodeToString(Overview.serializer(), Demo.overview(tenant, nowSec)))
            put("alerts", json.encodeToString(ListSerializer(CloudAlert.serializer()), Demo.alerts(tenant)))
            // On PVE, cpu_temp swings between 51 and 57 with a period of about 314 s (2π·50).
            // Other tenants get a default Sensors.
            put(
                "sensors", json.encodeToString(
                    Sensors.serializer(),
                    if (tenant == Demo.PVE)
                        Sensors(
                            cpu_temp = 54.0 + 3.0 * sin(nowSec / 50.0),
                            nvme = listOf(NvmeTemp("nvme0", 41.0), NvmeTemp("nvme1", 47.0)),
                        )
                    else Sensors(),
                ),
            )
            if (tenant == Demo.PVE) {
                put("guests", json.encodeToString(ListSerializer(Guest.serializer()), Demo.guests))
                put("pbs", json.encodeToString(PbsStatus.serializer(), Demo.pbs(nowSec)))
                put("tasks", json.encodeToString(ListSerializer(Task.serializer()), Demo.tasks(nowSec)))
            } else {
                put("dienste", json.encodeToString(Dienste.serializer(), Demo.services))
                put("pakete", json.encodeToString(Pakete.serializer(), Demo.packages))
                put("netz", json.encodeToString(Netz.serializer(), Demo.netz))
                put("container", json.encodeToString(ListSerializer(Behaelter.serializer()), Demo.containers(nowSec)))
            }
        }
    }

    override fun loadHistory(since: Long): List<JsonObject> {
        val now = System.currentTimeMillis() / 1000
        val span = now - since
        // Example: a one-day window gives span 86400, and 86400/500 = 172, which is raised to 300.
        // That yields 289 points, both ends included. A 30-day window gives a step of 5184 and
        // about 501 points.
        val step = max(300L, span / 500)  // höchstens ~500 Punkte, mindestens 5 Minuten Abstand
        val pve = tenant == Demo.PVE
        return (since..now step step).map { t ->
            buildJsonObject {
                put("t", t)
                put("cpu", (if (pve) 24.0 else 9.0) + 10 * sin(t / 13750.0) + 6 * sin(t / 1700.0))
                put("mem", (if (pve) 64.0 else 62.0) + 4 * sin(t / 9000.0 + 1))
                put("load", (if (pve) 1.3 else 0.3) + 0.4 * sin(t / 13750.0) + 0.2 * sin(t / 900.0))
                put("running", if (pve) 7 else 5)
                // The if binds only to 40.0, so non-PVE tenants get 86.0 plus a growth from 0 to
                // just under 3. The span + 1 divisor avoids division by zero when since equals
                // now.
                put("disk_pct", if (pve) 40.0 else 86.0 + 3.0 * ((t - since).toDouble() / (span + 1)))
                if (pve) {
                    put("cpu_temp", 52.0 + 6.0 * sin(t / 13750.0))
                    // PBS-Belegung wächst über das Fenster von 97 % auf 100 %.
                    put("pbs_used", 1_840.0 * Demo.GB * (0.97 + 0.03 * ((t - since).toDouble() / (span + 1))))
                }
            }
        }
    }
}
