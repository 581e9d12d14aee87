/*
 * Serializable wrapper that keeps history points as raw JsonObjects; a missing punkte field
 * decodes to an empty list.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class HistoryResponse(val punkte: List<JsonObject> = emptyList())
