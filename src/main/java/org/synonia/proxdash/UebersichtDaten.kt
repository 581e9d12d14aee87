package org.synonia.proxdash

/** Gebuendelte Overview-Daten. */
data class UebersichtDaten(
    val ov: Overview? = null, val laedt: Boolean = false, val fehler: String? = null,
    val einzeln: Boolean = false,
    val stummSeit: Long? = null,
    val alerts: List<CloudAlert> = emptyList(),
    val sensoren: Sensors? = null, val verlauf: ChartData? = null,
    val backup: BackupStatus? = null,
    val dienste: Dienste? = null, val pakete: Pakete? = null, val netz: Netz? = null,
    val strom: Power? = null,
    val einrichtung: List<Einrichtungspunkt> = emptyList(),
    val einrichtungOffen: Boolean = true,
    val onEinrichtung: (Boolean) -> Unit = {},
    val einrichtungAus: Boolean = false,
    val onEinrichtungAus: () -> Unit = {},
    val onTab: (String) -> Unit = {},
    val onService: (Dienst) -> Unit = {},
    val onWartung: ((Boolean) -> Unit)? = null
)
