// Stand-in for the app's update server (Updater, settings "update_base"): GET /v1/app/version names the published
// release (versionCode, versionName, relative download url, SHA-256 of the APK); GET of that url serves the APK.
package org.synonia.proxdash.stubs

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UpdateStandIn {
    @Volatile var versionCode = 1L; private set
    @Volatile var versionName = "1.0"; private set
    @Volatile var apk: ByteArray = paket("1.0"); private set
    @Volatile var sha256 = sha(apk); private set
    /** Wie oft das APK geladen wurde. */
    val downloads = AtomicInteger()

    /** Eine neue Fassung veröffentlichen (ohne [apk] ein kleines Archiv mit dem Namen darin; [sha256] falsch = Prüfsummenfehler). */
    @Synchronized fun publish(code: Long, name: String, apk: ByteArray = paket(name), sha256: String = sha(apk)) {
        versionCode = code; versionName = name; this.apk = apk; this.sha256 = sha256
    }

    private fun sha(b: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(b))

    private fun paket(name: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("version.txt")); it.write("ProxDash $name".toByteArray()); it.closeEntry() }
    }.toByteArray()

    @Synchronized fun antworte(a: Anfrage): Antwort = when {
        a.ist("GET", "v1", "app", "version") -> ok(buildJsonObject {
            put("versionCode", versionCode); put("versionName", versionName)
            put("url", "/v1/app/proxdash-$versionCode.apk")
            put("sha256", sha256)
        })
        a.ist("GET", "v1", "app", "proxdash-$versionCode.apk") -> { downloads.incrementAndGet(); Antwort(200, apk, "application/vnd.android.package-archive") }
        else -> throw Fehler(404, "Unbekannter Pfad /${a.pfad.joinToString("/")}")
    }
}
