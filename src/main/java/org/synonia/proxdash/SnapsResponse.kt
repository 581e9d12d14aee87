/*
 * Wraps snapshots keyed by string name; a missing snapshots field decodes as an empty map.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class SnapsResponse(val snapshots: Map<String, SnapData> = emptyMap())
