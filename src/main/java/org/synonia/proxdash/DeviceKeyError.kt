package org.synonia.proxdash

/**
 * Warum das Signieren mit dem Geräteschlüssel scheiterte. Die Fälle sind selbst Throwables,
 * damit sie als [DeviceKeyException.cause] dienen und per `when (e.cause)` verglichen werden.
 */
sealed class DeviceKeyError(msg: String) : Exception(msg) {
    /** Abgebrochen (Nutzer, Abbrechen-Knopf oder System). */
    object cancelled : DeviceKeyError("Abgebrochen")
    /** Zu viele Fehlversuche. */
    object lockedOut : DeviceKeyError("Zu viele Fehlversuche")
    /** Keine Biometrie bzw. Bildschirmsperre eingerichtet oder verfügbar. */
    object biometryUnavailable : DeviceKeyError("Keine Biometrie oder Bildschirmsperre verfügbar")
}

/** Fehler des Geräteschlüssels mit seinem Grund [cause]. */
class DeviceKeyException(override val cause: DeviceKeyError) : Exception(cause.message, cause)
