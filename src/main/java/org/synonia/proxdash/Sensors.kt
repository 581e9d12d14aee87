/*
 * Holds a set of optional numeric readings plus a list of NvmeTemp entries, encoded and decoded
 * through kotlinx.serialization.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any key still decodes; property names, underscores
 * included, are used as the serialized keys.
 */
@Serializable
data class Sensors(
    val cpu_temp: Double? = null,
    val gpu_temp: Double? = null,
    val ram_temp: Double? = null,
    val wifi_temp: Double? = null,
    val apu_power: Double? = null,
    val cpu_freq: Double? = null,
    val cpu_usage: Double? = null,
    val load1: Double? = null,
    val mem_pct: Double? = null,
    val udm_temp: Double? = null,
    val udm_cpu: Double? = null,
    val switch_temp: Double? = null,
    val rack_watt: Double? = null,
    val nvme: List<NvmeTemp> = emptyList()
)
