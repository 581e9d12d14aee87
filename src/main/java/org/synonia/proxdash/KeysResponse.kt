/*
 * Serializable wrapper for a string map; a missing field decodes as empty.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
internal data class KeysResponse(val schluessel: Map<String, String> = emptyMap())
