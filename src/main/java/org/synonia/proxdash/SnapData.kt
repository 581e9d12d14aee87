/*
 * Serializable snapshot holding a Long timestamp and raw JSON payload; defaults let absent fields
 * decode.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SnapData(val ts: Long = 0, val data: JsonElement? = null)
