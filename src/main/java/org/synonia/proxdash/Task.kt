package org.synonia.proxdash

import kotlinx.serialization.Serializable

/** One task entry. */
@Serializable
data class Task(
    val upid: String,
    val type: String? = null,
    val id: String? = null,
    val user: String? = null,
    val start: Long? = null,
    val end: Long? = null,
    val status: String = "",
)
