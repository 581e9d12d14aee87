/*
 * Serializable site record per tenant; defaulted fields let payloads omit those keys.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable data class KontoSite(
    val tenant: String,
    val label: String = "",
    val online: Boolean = false,
    val last_seen: Long? = null,
    val agent_version: String? = null,
    val meta: SiteMeta? = null,
    val overview: Overview? = null,
    val alerts: List<CloudAlert>? = null,
    val gast_von: String? = null            // gesetzt => geteilter Site-Zugang
) {
    /**
     * An explicit meta.art wins; otherwise an overview OS marks "vps", else "pve".
     */
    val art get() = meta?.art ?: if (overview?.os != null) "vps" else "pve"
}
