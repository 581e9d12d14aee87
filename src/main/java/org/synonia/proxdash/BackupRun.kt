/*
 * Serializable record whose fields all default, so omitted keys still decode.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class BackupRun(
    val gestartet: Boolean = false,
    val grund: String? = null,
    val meldung: String? = null,
)
