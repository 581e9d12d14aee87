/*
 * Serializable pair of datastore and group lists; each list decodes as empty when its key is
 * absent.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class PbsStatus(
    val datastores: List<PbsStore> = emptyList(),
    val groups: List<PbsGroup> = emptyList(),
)
