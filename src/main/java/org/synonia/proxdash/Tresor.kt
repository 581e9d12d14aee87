package org.synonia.proxdash

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore

// ─── Geschützte Einstellungen (Schlüsselspeicher) ──────────────────────

object Tresor {

  private fun anlegen(ctx: Context, name: String): SharedPreferences {
    val generalschluessel = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    return EncryptedSharedPreferences.create(ctx, name, generalschluessel,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
  }

  /**
   * Verschlüsselte Einstellungen öffnen — selbstheilend. Scheitert das
   * Öffnen, wird nach 250 ms erneut versucht; scheitert auch das, wird
   * die Datei gelöscht und neu angelegt. Als letzte Stufe werden der
   * Generalschlüssel sowie die Dateien "konto" und "devauth" verworfen
   * und die Datei noch einmal angelegt.
   */
  fun oeffnen(ctx: Context, name: String): SharedPreferences {
    return try { anlegen(ctx, name) } catch (e: Exception) {
      // Erst kurz warten und erneut öffnen; vorübergehende Fehler
      // verschwinden so ohne Datenverlust. Erst wenn auch das scheitert,
      // wird gelöscht — aber nur diese eine Datei.
      try {
        // Blocks the calling thread for the full 250 ms.
        Thread.sleep(250)
        return anlegen(ctx, name)
      } catch (e2: Exception) {
        Log.w("ProxDash", "Einstellungen $name unlesbar, werden neu angelegt: $e2")
        // A failed delete is ignored; the next creation attempt decides the outcome.
        try { ctx.deleteSharedPreferences(name) } catch (_: Exception) {}
        return try { anlegen(ctx, name) } catch (e3: Exception) {
          // Scheitert selbst die Neuanlage, ist der Generalschlüssel
          // unbrauchbar: ihn entfernen, damit ein neuer erzeugt wird.
          try {
            // The AndroidKeyStore must be loaded before entries can be removed.
            val kiste = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // MasterKey.Builder uses this default alias, so the next creation generates a fresh
            // key.
            kiste.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
          } catch (_: Exception) {}
          // Mit dem alten Schlüssel verschlüsselte Dateien sind danach
          // unlesbar und werden mit entsorgt.
          for (s in listOf("konto", "devauth")) {
            // These two files are deleted whatever name is being opened, so their contents are
            // lost even when they were not the file that failed.
            try { ctx.deleteSharedPreferences(s) } catch (_: Exception) {}
          }
          // Not guarded: if this third creation also fails, the exception reaches the caller.
          anlegen(ctx, name)
        }
      }
    }
  }
}
