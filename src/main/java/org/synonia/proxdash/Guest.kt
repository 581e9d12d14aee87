package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Ein Proxmox-Gast (VM "qemu" oder Container "lxc"). cpu ist in Prozent, Speicher in Bytes,
 * uptime in Sekunden; tags sind durch ';' getrennt. Every field has a default, so a payload
 * missing any key still decodes.
 */
@Serializable
data class Guest(
    val vmid: Int = 0,
    val name: String? = null,
    val type: String = "qemu",
    val status: String = "",
    val cpu: Double = 0.0,
    val cpus: Double? = null,
    val mem: Long? = null,
    val maxmem: Long? = null,
    val disk: Long? = null,
    val maxdisk: Long? = null,
    val uptime: Long = 0,
    val tags: String? = null,
    val lock: String? = null,
    val node: String? = null,
)
