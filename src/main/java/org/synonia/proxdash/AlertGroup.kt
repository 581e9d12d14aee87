/*
 * Pairs an optional title with the list of CloudAlert entries grouped under it.
 */
package org.synonia.proxdash

data class AlertGroup(val title: String?, val alerts: List<CloudAlert>)
