package org.synonia.proxdash

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

// Site metadata; `features` is kept as raw JSON.
@Serializable
data class SiteMeta(
  val art: String? = null,
  val features: Map<String, JsonElement> = emptyMap(),
  val update: UpdateStand? = null,
) {
  // Keeps only the features whose value is a JSON primitive readable as a boolean.
  fun schalter(): Map<String, Boolean> = features
    .mapNotNull { (k, v) -> (v as? JsonPrimitive)?.booleanOrNull?.let { k to it } }
    .toMap()
}
