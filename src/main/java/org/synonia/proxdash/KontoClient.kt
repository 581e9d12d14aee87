/*
 * Serves one KontoSite as a CloudClient, pulling snapshots and hourly history for its tenant from
 * a Konto.
 */
package org.synonia.proxdash

import kotlinx.serialization.json.JsonObject

/** Kunden-Konto als Cloud-Quelle */
class KontoClient(private val konto: Konto, val site: KontoSite) : CloudClient() {
    override val label: String get() = site.label
    override val art: String get() = site.art
    override fun load(): Map<String, String> {
        val snaps = konto.snapshots(site.tenant)
        // Last-seen comes from the overview snapshot's first element, falling back to the site's
        // stored value.
        agentLastSeen = snaps["overview"]?.first ?: site.last_seen
        agentVersion = site.agent_version
        return snaps.mapValues { it.value.second }
    }
    /** Verlaufs-Punkte der Stunden seit `since` (Sekunden), mindestens eine Stunde. */
    override fun loadHistory(since: Long): List<JsonObject> {
        // Integer division floors the hours: 5400 seconds ago gives 1 hour, and 1800 seconds gives
        // 0, raised to 1.
        val hours = ((System.currentTimeMillis() / 1000 - since) / 3600).coerceAtLeast(1)
        return konto.history(site.tenant, hours)
    }
}
