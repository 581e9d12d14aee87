package org.synonia.proxdash

/** Liest die VM-ID aus einer Sicherungsgruppe ("vm/123") als Zahl, sonst null. */
internal fun pbsGroupVmid(gruppe: PbsGroup): Int? = gruppe.id.substringAfter('/').toIntOrNull()
