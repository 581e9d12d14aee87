// The start command's host part (not a test; it asserts nothing): Robolectric stands in for the phone. It starts the
// stand-in servers on localhost, points the app's settings at them, starts the real App and MainActivity as Android
// would, prints the texts on screen and saves a picture of it as target/screen.png.
// Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package org.synonia.proxdash.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.synonia.proxdash.MainActivity
import org.synonia.proxdash.app

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = host()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.advanceTimeBy(3_000) // the intro on a fresh start closes by itself
            compose.waitForIdle()
            val texts = compose.onAllNodes(isRoot().not()).fetchSemanticsNodes().flatMap { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
            println("== ProxDash on screen ==")
            texts.distinct().forEach { println(it) }
            val png = File("target/screen.png")
            scenario.onActivity { a ->
                val v = a.window.decorView
                val bild = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bild))
                png.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== picture: ${png.absolutePath} ==")
        }
        server.stop()
    }

    companion object {
        /** The host's part: device stand-ins in, servers up, the app's own settings pointed at them. */
        fun host(): StandInServer {
            AndroidKeyStoreProvider.install()
            val server = StandInServer().start()
            val ctx = RuntimeEnvironment.getApplication()
            ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("konto_base", server.cloudBase).putString("update_base", server.updateBase).apply()
            ctx.app.api.baseUrl = server.homeBase
            return server
        }
    }
}
