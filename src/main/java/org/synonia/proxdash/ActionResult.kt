/*
 * Serializable action outcome whose missing fields decode as ok false and upid null.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
data class ActionResult(val ok: Boolean = false, val upid: String? = null)
