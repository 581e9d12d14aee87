package org.synonia.proxdash

/**
 * Wohin eine Meldung führt, erkannt an ihrem Text; null = nirgendwohin. Auf einem einzelnen
 * Server ([einzeln]) gibt es Container, Dienste und Pakete, unter Proxmox Gäste und Sicherungen.
 */
fun alertTarget(msg: String, einzeln: Boolean): AlertTarget? {
    val m = msg.trim().lowercase()
    return when {
        m.startsWith("dienst") -> AlertTarget.SERVICE
        "aktualisierung" in m || "neustart" in m || "paket" in m -> if (einzeln) AlertTarget.PACKAGES else null
        m.startsWith("backup") || m.startsWith("sicherung") -> if (einzeln) null else AlertTarget.BACKUP
        m.startsWith("container") -> if (einzeln) AlertTarget.CONTAINERS else null
        "voll" in m || "platte" in m || "datastore" in m || "storage" in m -> AlertTarget.STORAGE
        m.startsWith("gast") || Regex("\\b(vm|ct)[ /]\\d+").containsMatchIn(m) -> if (einzeln) null else AlertTarget.GUESTS
        else -> null
    }
}

/** Der Dienstname aus einer Dienst-Meldung ("Dienst redis-server fehlgeschlagen" -> "redis-server"). */
fun alertService(msg: String): String? =
    msg.trim().split(Regex("\\s+")).getOrNull(1)?.trim('"', '\'', '„', '“', '»', '«')

/**
 * Fasst gleichartige Meldungen zusammen: gleich bis auf das zweite Wort (den Gegenstand), z.B.
 * "Dienst a fehlgeschlagen" und "Dienst b fehlgeschlagen" -> Gruppe "Dienste fehlgeschlagen".
 * Einzelne Meldungen bleiben ohne Titel; die Reihenfolge folgt dem ersten Auftreten.
 */
fun groupAlerts(alerts: List<CloudAlert>): List<AlertGroup> {
    val nachArt = LinkedHashMap<String, MutableList<CloudAlert>>()
    alerts.forEachIndexed { i, a ->
        val w = a.msg.trim().split(Regex("\\s+"))
        // Messages under three words have no subject to drop, so they stay on their own.
        val schluessel = if (w.size >= 3) (listOf(w[0]) + w.drop(2)).joinToString(" ") else "#$i"
        nachArt.getOrPut(schluessel) { mutableListOf() }.add(a)
    }
    return nachArt.flatMap { (schluessel, liste) ->
        if (liste.size < 2) liste.map { AlertGroup(null, listOf(it)) }
        else {
            val art = schluessel.substringBefore(' ')
            listOf(AlertGroup(mehrzahl(art) + " " + schluessel.substringAfter(' '), liste))
        }
    }
}

private fun mehrzahl(wort: String): String = when (wort.lowercase()) {
    "dienst" -> "Dienste"
    "backup" -> "Backups"
    "sicherung" -> "Sicherungen"
    "gast" -> "Gäste"
    "vm" -> "VMs"
    "ct" -> "CTs"
    else -> wort
}

/** Die schwerste Stufe der Meldungen: "crit" vor "warn" vor "info". */
fun worstSev(alerts: List<CloudAlert>): String = when {
    alerts.any { it.sev == "crit" } -> "crit"
    alerts.any { it.sev == "warn" } -> "warn"
    else -> "info"
}

/**
 * Zählt auffällige Sicherungsgruppen als (veraltet, Prüfung fehlgeschlagen). Eine Gruppe mit
 * fehlgeschlagener Prüfung zählt nur dort; veraltet ist eine Gruppe, deren letzter Stand älter
 * als 36 Stunden ist.
 */
fun backupProblems(groups: List<PbsGroup>, now: Long = System.currentTimeMillis() / 1000): Pair<Int, Int> {
    val fehlgeschlagen = groups.count { it.verify == "failed" }
    val veraltet = groups.count { it.verify != "failed" && now - it.last > 36 * 3600 }
    return veraltet to fehlgeschlagen
}

/** Lesbare Kennung einer Sicherungsgruppe: "vm/139" -> "VM 139", "ct/101" -> "CT 101". */
fun backupIdLabel(id: String): String {
    val art = id.substringBefore('/', "")
    val nr = id.substringAfter('/')
    return when (art) {
        "vm", "ct" -> "${art.uppercase()} $nr"
        "host" -> "Host $nr"
        else -> id
    }
}
