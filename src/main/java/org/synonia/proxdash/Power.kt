/*
 * Holds optional power readings for kotlinx.serialization; any field missing from the input stays
 * null.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class Power(
    val watt: Double? = null,
    val volt: Double? = null,
    val total_kwh: Double? = null,
    val temp_c: Double? = null,
    val on: Boolean? = null,
)
