/*
 * Holds one snapshot of node status as a serializable value, with used/total pairs for memory,
 * swap and root, guest counts, a storage list and optional node counts.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any key; the property names,
 * snake_case included, are used as the keys.
 */
@Serializable
data class Overview(
    val node: String = "",
    val pve_version: String? = null,
    val uptime: Long = 0,
    val cpu: Double = 0.0,
    val cpus: Int? = null,
    val cpu_model: String? = null,
    val loadavg: List<String> = emptyList(),
    val mem_used: Long = 0,
    val mem_total: Long = 0,
    val swap_used: Long = 0,
    val swap_total: Long = 0,
    val root_used: Long = 0,
    val root_total: Long = 0,
    val guests_total: Int = 0,
    val guests_running: Int = 0,
    val storage: List<Storage> = emptyList(),
    val os: String? = null,
    val nodes_total: Int? = null,
    val nodes_online: Int? = null,
)
