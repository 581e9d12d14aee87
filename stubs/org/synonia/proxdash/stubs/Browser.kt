// Stand-in for: the phone's web browser during the account sign-in. It takes the address the app opened
// (ACTION_VIEW), requests it without following redirects, and hands the deep link from the Location header
// back to MainActivity as an ACTION_VIEW intent (singleTask: onNewIntent), as Android does for a browser.
package org.synonia.proxdash.stubs

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Browser {
    /** The next web address the app asked to open, or null. */
    fun geoeffnet(): Uri? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val i = app.nextStartedActivity ?: return null
            if (i.action == Intent.ACTION_VIEW && i.data?.scheme in setOf("http", "https")) return i.data
        }
    }

    /** Follows the opened address and delivers its deep link to [activity]; returns the deep link. */
    fun folgen(activity: Activity): Uri {
        val page = geoeffnet() ?: error("the app opened no web address")
        val link = Uri.parse(weiterleitung(page))
        val intent = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
        // As the system does for a running singleTask activity.
        Instrumentation().callActivityOnNewIntent(activity, intent)
        shadowOf(Looper.getMainLooper()).idle()
        return link
    }

    /** GET without following redirects (off the main thread, as a browser would); the Location header. */
    fun weiterleitung(page: Uri): String {
        var location: String? = null
        var fehler: Throwable? = null
        val t = Thread {
            try {
                val c = URL(page.toString()).openConnection() as HttpURLConnection
                c.instanceFollowRedirects = false
                try {
                    check(c.responseCode in 300..399) { "no redirect from $page: HTTP ${c.responseCode}" }
                    location = c.getHeaderField("Location")
                } finally { c.disconnect() }
            } catch (e: Throwable) { fehler = e }
        }
        t.start(); t.join()
        fehler?.let { throw it }
        return location ?: error("redirect from $page without Location")
    }
}
