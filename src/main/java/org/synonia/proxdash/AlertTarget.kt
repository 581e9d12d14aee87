/*
 * Lists six alert target categories, with ordinals following the order they are declared in.
 */
package org.synonia.proxdash

enum class AlertTarget { GUESTS, BACKUP, CONTAINERS, SERVICE, STORAGE, PACKAGES }
