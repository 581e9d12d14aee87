package org.synonia.proxdash

// Platzhalter-Marken: je Marke eine einzige gefüllte Form (24×24) in eigener Farbe.
private const val KREIS = "M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18z"
private const val QUADRAT = "M4 4h16v16H4z"
private const val DREIECK = "M12 3L21.5 20H2.5z"
private const val RAUTE = "M12 2L22 12L12 22L2 12z"
private const val SECHSECK = "M12 2L20.7 7v10L12 22L3.3 17V7z"

/** Bekannte Marken nach Schlüssel. */
val MARKEN: Map<String, Marke> = linkedMapOf(
    "proxmox" to Marke("Proxmox", 0xFFE57000, SECHSECK),
    "debian" to Marke("Debian", 0xFFA80030, KREIS),
    "ubuntu" to Marke("Ubuntu", 0xFFE95420, KREIS),
    "docker" to Marke("Docker", 0xFF2496ED, QUADRAT),
    "nginx" to Marke("nginx", 0xFF009639, SECHSECK),
    "traefik" to Marke("Traefik", 0xFF24A1C1, RAUTE),
    "postgres" to Marke("PostgreSQL", 0xFF4169E1, KREIS),
    "redis" to Marke("Redis", 0xFFDC382D, QUADRAT),
    "grafana" to Marke("Grafana", 0xFFF46800, KREIS),
    "nextcloud" to Marke("Nextcloud", 0xFF0082C9, KREIS),
    "truenas" to Marke("TrueNAS", 0xFF0095D5, DREIECK),
    "wordpress" to Marke("WordPress", 0xFF21759B, KREIS),
    "gitea" to Marke("Gitea", 0xFF609926, QUADRAT),
    "cloudflare" to Marke("Cloudflare", 0xFFF38020, DREIECK),
    "windows" to Marke("Windows", 0xFF0078D4, QUADRAT),
    "apple" to Marke("macOS", 0xFF111111, KREIS),
    "ssh" to Marke("OpenSSH", 0xFF7A7A7A, RAUTE),
)

/** Wörter, an denen eine Marke erkannt wird (Wortanfang genügt); ohne Eintrag der Schlüssel selbst. */
private val MARKEN_WOERTER: Map<String, List<String>> = mapOf(
    "proxmox" to listOf("proxmox", "pve"),
    "windows" to listOf("windows", "win10", "win11"),
    "apple" to listOf("macos", "osx"),
    "ssh" to listOf("ssh", "sshd", "openssh"),
)

/**
 * Erkennt eine Marke aus Namen, Abbildern oder Betriebssystem-Texten; die Texte werden der
 * Reihe nach geprüft, der erste Treffer gilt. Null, wenn keiner passt.
 */
fun erkenneMarke(vararg texte: String?): String? {
    for (text in texte) {
        val woerter = (text ?: continue).lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
        for (schluessel in MARKEN.keys) {
            val namen = MARKEN_WOERTER[schluessel] ?: listOf(schluessel)
            if (woerter.any { w -> namen.any { w.startsWith(it) } }) return schluessel
        }
    }
    return null
}
