package org.synonia.proxdash

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.synonia.proxdash.stubs.AndroidKeyStoreProvider
import org.synonia.proxdash.stubs.Browser
import org.synonia.proxdash.stubs.StandInServer
import org.synonia.proxdash.stubs.StartApp

/** The app as a user starts it: real App and MainActivity, stand-ins up, the app's settings pointed at them. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var server: StandInServer
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before fun up() { server = StartApp.host() }
    @After fun down() { server.stop() }

    /** Starts MainActivity and lets the intro of a fresh start close. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { settle() }

    fun settle(ms: Long = 3_000) { compose.mainClock.advanceTimeBy(ms); compose.waitForIdle() }

    /** Waits on the real clock while the main looper runs (the stand-ins answer on their own threads, the app's
     *  coroutines resume on the main looper). */
    fun until(timeoutMs: Long = 30_000, cond: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    fun waitFor(text: String, substring: Boolean = true) =
        until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun gone(text: String) = until { compose.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty() }

    /** Waits for [text], scrolls it into view where it sits in a list, and clicks it. */
    fun tap(text: String) {
        waitFor(text, substring = false)
        val n = compose.onAllNodesWithText(text).onLast()
        runCatching { n.performScrollTo() }
        n.performClick()
    }

    /** Starts the app, the demo, and the More tab of its home lab. */
    fun demoMehr() {
        launch()
        tap("Probe ansehen → Demo-Daten")
        tap("Homelab Keller (Demo)")
        tap("Mehr")
    }

    /** Signs in through the account (tour already seen), opens its home lab and the More tab. */
    fun kontoMehr(): ActivityScenario<MainActivity> {
        server.konto.gesehen += "app"
        val s = launch()
        signIn(s)
        until { app.sites.value.size == 2 }
        tap("Homelab Keller")
        tap("Mehr")
        return s
    }

    /** Welcome "Mit Google anmelden", then the browser stand-in follows the opened address back into the app. */
    fun signIn(s: ActivityScenario<MainActivity>) {
        tap("Mit Google anmelden")
        s.onActivity { Browser.folgen(it) }
        until { !app.loginBusy.value }
    }

    /** What the browser hands back from the cloud for a login of [k] started now. */
    fun rueckkehr(k: Konto = app.konto): AuthCallback {
        val u = Uri.parse(Browser.weiterleitung(k.loginUri()))
        return AuthCallback(u.getQueryParameter("code"), u.getQueryParameter("state"), u.getQueryParameter("error"))
    }

    companion object {
        @JvmStatic @BeforeClass fun device() { AndroidKeyStoreProvider.install(); StandInServer.trustOnDevice() }
    }
}
