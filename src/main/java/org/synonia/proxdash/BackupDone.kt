package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable data class BackupDone(val vmid: String = "", val dauer: String? = null, val groesse: String? = null)
