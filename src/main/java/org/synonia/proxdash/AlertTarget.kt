package org.synonia.proxdash

/**
 * Declaration order fixes each constant's ordinal, so reordering changes ordinal-based values.
 * SPEICHER, PAKETE and DIENSTE are the German names of STORAGE, PACKAGES and SERVICE.
 */
enum class AlertTarget { GUESTS, BACKUP, CONTAINERS, SERVICE, STORAGE, PACKAGES;
    companion object { val SPEICHER = STORAGE; val PAKETE = PACKAGES; val DIENSTE = SERVICE }
}
