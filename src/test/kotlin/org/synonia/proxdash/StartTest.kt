/*
 * Checks that the app, launched with nobody signed in, shows the Google sign-in button.
 */
package org.synonia.proxdash

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

class StartTest : AppTestBase() {
    /** Nobody signed in -> Welcome. */
    @Test fun freshStartShowsWelcome() {
        launch()
        compose.onNodeWithText("Mit Google anmelden").assertIsDisplayed()
    }
}
