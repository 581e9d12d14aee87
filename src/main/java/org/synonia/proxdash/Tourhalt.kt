package org.synonia.proxdash

/**
 * Ein Tourhalt. `ziel` ist die ID des hervorzuhebenden Elements oder
 * null für einen Halt ohne Markierung; `reiter` ist der Reiter, der
 * dafür eingeblendet sein muss.
 */
data class Tourhalt(val ziel: String?, val titel: String, val text: String, val reiter: String? = null)
