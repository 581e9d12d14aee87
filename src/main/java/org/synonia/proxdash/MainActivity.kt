/*
 * Keeps the whole Compose UI behind a biometric or device-credential lock whose state lives on
 * app, so it outlasts this activity instance. onCreate sets theme, system bars and the secure
 * flag, decides the initial lock while app.lockInit is false, then renders either LockScreen or
 * Root and starts the prompt right away. onStop records an elapsed-realtime timestamp that onStart
 * compares against the configured timeout to relock. Login links arriving through onCreate or
 * onNewIntent go to app.finishLogin.
 */
package org.synonia.proxdash

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    /**
     * Held on app so the timestamp survives recreation; onStart checks the timeout only when it is
     * positive.
     */
    private var stoppedAt: Long
        get() = app.stoppedAt
        set(v) { app.stoppedAt = v }
    val locked: MutableState<Boolean>
        get() = app.locked

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // uiMode packs several flags, so only the night bits are compared.
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        Look.systemDark = nightMode == Configuration.UI_MODE_NIGHT_YES
        applyBars()
        applySecureFlag()
        // The guard keeps a recreated activity, for example after rotation, from relocking a user
        // who already unlocked.
        if (!app.lockInit) {
            app.lockInit = true
            // Both conditions must hold, so an enabled lock without available device security
            // never locks.
            locked.value = LockSettings.enabled(this) && LockSettings.available(this)
        }

        // The intro appears only on a fresh creation while app.introShown is false; setting the
        // flag right away keeps later creations from showing it again.
        val showIntro = mutableStateOf(savedInstanceState == null && !app.introShown)
        app.introShown = true
        setContent {
            ProxDashTheme {
                LaunchedEffect(Look.dark) { applyBars() }
                Box(Modifier.fillMaxSize()) {
                    // Kernregel: solange gesperrt ist, darf die darunterliegende App nirgends
                    // gerendert werden – kein Kurzblick. Erst nach der Entsperrung wird Root gebaut.
                    if (locked.value) LockScreen { unlock() } else Root()
                    if (showIntro.value) IntroOverlay { showIntro.value = false }
                }
            }
        }
        // Biometrie-Abfrage sofort starten (kein Button).
        if (locked.value) unlock()
        // Falls die App frisch per Anmelde-Link geoeffnet wurde, den Anmelde-Callback verarbeiten.
        handleLink(intent)
        // runCatching swallows any failure from push setup so it cannot abort onCreate.
        runCatching { Push.setup(this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the newest intent so later reads of intent see it rather than the launch intent.
        setIntent(intent)
        handleLink(intent)
    }

    private fun handleLink(i: Intent?) {
        // Returns when there is no intent or it carries no data.
        val u: Uri = i?.data ?: return
        val isApp = (u.scheme == "https" && u.host == "proxdash.example" && u.path == "/auth/app") ||
                (u.scheme == "proxdash" && u.host == "auth")
        if (!isApp) return
        app.finishLogin(
            AuthCallback(u.getQueryParameter("code"), u.getQueryParameter("state"), u.getQueryParameter("error"))
        )
        // A recreated activity gets the same intent again, so clearing data stops the callback
        // from reaching finishLogin twice.
        i.data = null // Link nur einmal verarbeiten
    }

    fun applyBars() {
        // Both bars take the background color; the LaunchedEffect in onCreate calls this again
        // whenever Look.dark changes.
        window.statusBarColor = bg.toArgb()
        window.navigationBarColor = bg.toArgb()
        val c = WindowCompat.getInsetsController(window, window.decorView)
        c.isAppearanceLightStatusBars = !Look.dark
        c.isAppearanceLightNavigationBars = !Look.dark
    }

    // Bildschirminhalt vor Screenshots/Aufnahmen (Recents, Bildschirmfreigabe) schuetzen,
    // wenn die App-Sperre aktiv ist.
    fun applySecureFlag() { if (LockSettings.enabled(this)) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE) else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }

    /**
     * Elapsed realtime keeps counting during deep sleep and does not jump when the wall clock is
     * changed.
     */
    override fun onStop() { super.onStop(); stoppedAt = SystemClock.elapsedRealtime() }

    override fun onStart() {
        super.onStart()
        if (stoppedAt > 0 && LockSettings.enabled(this) && LockSettings.available(this)) {
            val elapsedMs = SystemClock.elapsedRealtime() - stoppedAt
            // With timeoutSec 30, a stop-to-start gap of 30001 ms relocks while 30000 ms does not;
            // the locked check avoids a second prompt.
            if (elapsedMs > LockSettings.timeoutSec(this) * 1000L && !locked.value) { locked.value = true; unlock() }
        }
    }

    // Biometrie / Geraete-PIN bestaetigen, dann Aktion ausfuehren – ohne verfuegbare Geraetesicherung sofort.
    fun bestaetigen(titel: String, dann: () -> Unit) {
        // Without device security the action runs with no prompt.
        if (!LockSettings.available(this)) { dann(); return }
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            // Only success runs the action; errors or cancellation do nothing.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = dann()
        })
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle(titel).setSubtitle("Fingerabdruck, Gesicht oder Geräte-PIN")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build())
    }

    fun unlock() {
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            // Only success clears the lock; after a cancel the LockScreen stays, and tapping it
            // calls unlock again.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { locked.value = false }
        })
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle("ProxDash entsperren")
            .setSubtitle("Fingerabdruck, Gesicht oder Geräte-PIN")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build())
    }
}
