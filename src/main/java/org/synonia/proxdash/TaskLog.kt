package org.synonia.proxdash

import kotlinx.serialization.Serializable

/** A task's output lines. */
@Serializable
data class TaskLog(
    val lines: List<String> = emptyList(),
)
