package org.synonia.proxdash

/**
 * Stellt zusammen, was am Server oder Host noch einzurichten ist: ausstehende Updates,
 * ein veralteter Agent, die gemeldeten Fähigkeiten [f] und der Stand der Benachrichtigungen.
 */
fun einrichtungspunkte(
    einzeln: Boolean,
    f: Map<String, Boolean>,
    agent: String?,
    pushAktiv: Boolean?,
    update: UpdateStand?,
): List<Einrichtungspunkt> {
    val liste = ArrayList<Einrichtungspunkt>()

    // A blank version counts as no pending update, so no entry is added.
    if (update != null && !update.version.isBlank()) {
        liste.add(
            Einrichtungspunkt(
                "Agent ${update.version} liegt bereit",
                false,
                if (update.grund == "melden") "Für diesen Server ist eingestellt, dass du Updates selbst einspielst."
                else "Diese Fassung ändert auch Teile, die außerhalb des abgeschotteten Agenten laufen. So etwas spielt der Agent nie von selbst ein.",
                "proxdash-agent aktualisieren",
                true,
            )
        )
    }

    // Vor 0.5.2 gab es keine Selbstaktualisierung.
    if (aelterAls(agent, 0, 5, 2)) {
        liste.add(
            Einrichtungspunkt(
                "Agent $agent ist veraltet",
                false,
                "Er stammt aus der Zeit vor der Selbstaktualisierung und bleibt auf diesem Stand. Einmal am Server ausführen – danach hält er sich selbst aktuell.",
                "curl -fsSL https://relay.example/install.sh | sudo sh",
                true,
            )
        )
    }

    // A single server gets logs, watch list and Docker; otherwise the host items for backup,
    // console and sensors follow.
    if (einzeln) {
        // Remote access counts as on only when the second factor is also reported; otherwise the
        // enabling command is offered.
        val fern = f["fernzugriff"] == true && f["zweitfaktor"] == true
        liste.add(
            Einrichtungspunkt(
                "Protokolle ansehen, Dienste neu starten",
                fern,
                if (fern) "Eingeschaltet. Dienst antippen für Protokoll und Neustart; fürs Handy einmal koppeln: proxdash-agent geraete neu"
                else "Aus, bis du es am Server einschaltest. Der Befehl zeigt einen QR-Code für deine Authenticator-App.",
                if (fern) null else "proxdash-agent fernzugriff",
            )
        )
        val wache = f["wachliste"] == true
        liste.add(
            Einrichtungspunkt(
                "Bestimmte Dienste beobachten",
                wache,
                if (wache) "Eine Wachliste ist hinterlegt."
                else "Ausgefallene Dienste meldet der Agent immer. Sollen einzelne auch im laufenden Zustand erscheinen, in /etc/proxdash-agent.env eintragen und den Agenten neu starten.",
                if (wache) null else "DIENSTE=\"nginx,postgresql\"",
            )
        )
        // Passes the raw map value, so a missing "container" key gives null here, while the other
        // flags fall back to false.
        liste.add(
            Einrichtungspunkt(
                "Docker-Container",
                f["container"],
                if (f["container"] == true) "Erkannt – sie stehen unter „Container“."
                else "Kein Docker gefunden. Läuft welches, darf der Agent den Socket nicht lesen.",
            )
        )
    } else {
        val pbs = f["pbs"] == true
        liste.add(
            Einrichtungspunkt(
                "Backup Server",
                pbs,
                if (pbs) "Erkannt – die Sicherungen stehen unter „Sicherung“."
                else "Keiner gefunden. Läuft der Agent auf dem Host, erkennt er Backup Server, die Proxmox per Token angebunden hat, von selbst.",
            )
        )
        // Shown as on only when the agent reports both "konsole" and "zweitfaktor" as true; the
        // same pairing with "fernzugriff" decides the remote-access item.
        val konsole = f["konsole"] == true && f["zweitfaktor"] == true
        // Ältere Agenten melden "konsole" gar nicht: dann bleibt der Stand offen.
        liste.add(
            Einrichtungspunkt(
                "Webkonsole für Gäste",
                if (f.containsKey("konsole")) konsole else null,
                when {
                    konsole -> "Eingeschaltet. Unter „Gäste“ einen Gast antippen; fürs Handy einmal koppeln: proxdash-agent geraete neu"
                    // Only reached when the key is absent, so the text ends with a colon and leads
                    // into the command below.
                    !f.containsKey("konsole") -> "Dieser Agent meldet nicht, ob sie eingeschaltet ist. Einschalten:"
                    else -> "Aus, bis du sie am Host einschaltest. Der Befehl zeigt einen QR-Code für deine Authenticator-App."
                },
                if (konsole) null else "proxdash-agent konsole",
            )
        )
        val sensoren = f["sensors"] == true
        liste.add(
            Einrichtungspunkt(
                "Temperaturen",
                sensoren,
                if (sensoren) "Werden gemeldet."
                else "Wahlweise: Wer Prometheus betreibt, trägt PROM_URL in /etc/proxdash-agent.env ein.",
            )
        )
    }

    // Always added and always last, whatever the mode; a null pushAktiv leaves the state open.
    liste.add(
        Einrichtungspunkt(
            "Meldungen auf dieses Handy",
            pushAktiv,
            when (pushAktiv) {
                true -> "Ausfälle kommen sofort als Benachrichtigung."
                false -> "Sofort geht es über Google-Push oder eine UnifiedPush-App wie ntfy. Ohne beides fragt ProxDash alle 15 Minuten selbst nach. Einstellen unter „Mehr“."
                null -> "Einstellen unter „Mehr“."
            },
        )
    )
    // Order is pending update, outdated agent, mode-specific items, then notifications.
    return liste
}
