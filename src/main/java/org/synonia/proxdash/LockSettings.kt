/*
 * Stores the app-lock switch and timeout in the private "settings" preferences and checks whether
 * the device supports the combined authenticator set.
 */
package org.synonia.proxdash

import android.content.Context
import android.content.SharedPreferences

import androidx.biometric.BiometricManager

// App-Sperre per Biometrie oder Geräte-Sperre (PIN / Muster / Passwort).
object LockSettings {
    /**
     * The bitwise OR accepts weak or strong biometrics or the device credential.
     */
    const val AUTH = BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("settings", Context.MODE_PRIVATE)
    fun enabled(c: Context) = prefs(c).getBoolean("lock_enabled", false)
    /**
     * apply() writes asynchronously, but the in-memory preferences show the value immediately.
     */
    fun setEnabled(c: Context, v: Boolean) = prefs(c).edit().putBoolean("lock_enabled", v).apply()

    // Sperr-Timeout in Sekunden, Standard 30.
    fun timeoutSec(c: Context) = prefs(c).getInt("lock_timeout", 30)
    fun setTimeoutSec(c: Context, v: Int) = prefs(c).edit().putInt("lock_timeout", v).apply()

    /**
     * True only when canAuthenticate reports success for AUTH.
     */
    fun available(c: Context) =
        BiometricManager.from(c).canAuthenticate(AUTH) == BiometricManager.BIOMETRIC_SUCCESS
}
