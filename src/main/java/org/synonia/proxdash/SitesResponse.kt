/*
 * Keeps each standorte entry as a raw JSON object; the list is empty when the field is missing.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class SitesResponse(
  val standorte: List<JsonObject> = emptyList(),
)
