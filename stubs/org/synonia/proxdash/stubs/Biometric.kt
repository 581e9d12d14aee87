// Stand-in for: the fingerprint/face sensor and the device PIN. Robolectric's ShadowBiometricManager makes
// biometrics available; the user's answer to a BiometricPrompt (androidx.biometric 1.1.0) is delivered through
// the prompt's own BiometricViewModel, so BiometricFragment hands it to the app's callback with its CryptoObject.
package org.synonia.proxdash.stubs

import android.content.Context
import android.os.Looper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import android.hardware.biometrics.BiometricManager as SystemBiometricManager

object Biometric {
    private const val FRAGMENT = "androidx.biometric.BiometricFragment"

    /** Enrolled strong biometrics (or none with [an] = false). */
    fun verfuegbar(ctx: Context, an: Boolean = true) {
        val shadow = Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(SystemBiometricManager::class.java))
        shadow.setCanAuthenticate(an)
        shadow.setAuthenticatorType(if (an) BiometricManager.Authenticators.BIOMETRIC_STRONG else 0)
    }

    /** Is a prompt showing on [activity]? */
    fun offen(activity: FragmentActivity): Boolean =
        activity.supportFragmentManager.findFragmentByTag(FRAGMENT) != null

    /** The user confirms: the app's callback gets onAuthenticationSucceeded with the prompt's CryptoObject. */
    fun bestaetigen(activity: FragmentActivity) {
        val vm = viewModel(activity)
        val crypto = call(vm, "getCryptoObject") as BiometricPrompt.CryptoObject?
        val ctor = BiometricPrompt.AuthenticationResult::class.java.getDeclaredConstructor(
            BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
        ctor.isAccessible = true
        val result = ctor.newInstance(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        call(vm, "setAuthenticationResult", BiometricPrompt.AuthenticationResult::class.java to result)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun viewModel(activity: FragmentActivity): Any {
        shadowOf(Looper.getMainLooper()).idle()
        check(offen(activity)) { "no biometric prompt is showing" }
        // The prompt and its fragment share the activity's view model.
        return ViewModelProvider(activity)[Class.forName("androidx.biometric.BiometricViewModel")
            .asSubclass(androidx.lifecycle.ViewModel::class.java)]
    }

    private fun call(target: Any, name: String, vararg args: Pair<Class<*>, Any?>): Any? {
        val m = target.javaClass.getDeclaredMethod(name, *args.map { it.first }.toTypedArray())
        m.isAccessible = true
        return m.invoke(target, *args.map { it.second }.toTypedArray())
    }
}
