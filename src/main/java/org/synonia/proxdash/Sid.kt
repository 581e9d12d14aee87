/*
 * Holds one serializable string field, which decodes as empty when the input omits it.
 */
package org.synonia.proxdash

import kotlinx.serialization.Serializable

@Serializable
internal data class Sid(val sid: String = "")
