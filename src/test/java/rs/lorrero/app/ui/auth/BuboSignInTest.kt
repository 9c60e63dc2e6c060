/*
 * Drives the sign-in flows of MainActivity through Compose semantics under Robolectric, with the
 * shared test backend holding users, sessions and reset tokens. Fields and buttons are found by
 * their visible text, so a change to a label breaks these tests. "Welcome back" marks the sign-in
 * form and "Threads" marks home. Some tests launch twice and close the first launch with use, to
 * check that a stored session survives a restart.
 */
package rs.lorrero.app.ui.auth

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lorrero.app.BuboTestBackend
import rs.lorrero.app.MainActivity
import rs.lorrero.app.data.network.BuboBackendEnvironment
import rs.lorrero.app.data.network.BuboBackendPreferences
import rs.lorrero.app.waitForText

/** Start, sign-in, register and password reset, through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class BuboSignInTest {
    /**
     * The rule is empty because each test launches the activity through the test backend.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Fills both fields by their labels and taps Sign in, so the form must already be showing.
     */
    private fun signIn(name: String, password: String) {
        rule.onNodeWithText("Username").performTextInput(name)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    @Test
    fun firstStartShowsSignInAndSignInReachesHome() {
        val name = BuboTestBackend.uniqueName("sam")
        // The user exists only on the server, so the app starts without a stored session and shows
        // the form.
        BuboTestBackend.registerUser(name)
        BuboTestBackend.launchApp()
        rule.waitForText("Welcome back")
        signIn(name, "pw12345")
        rule.waitForText("Threads")
        // The Profile entry confirms that home is showing, not only a Threads title.
        rule.onNodeWithText("Profile").assertExists()
    }

    @Test
    fun aStartWhileTheBackendIsDownKeepsTheStoredSession() {
        val name = BuboTestBackend.uniqueName("kim")
        // signInAs leaves a stored session in place for the next launch.
        BuboTestBackend.signInAs(name)
        BuboTestBackend.whileServerIsDown {
            // With the backend unreachable, the first start shows the sign-in form, and use closes
            // that launch before the server comes back.
            BuboTestBackend.launchApp().use { rule.waitForText("Welcome back") }
        }
        // Once the server is back, a new start goes straight to home, so the failed session check
        // did not discard the stored session.
        BuboTestBackend.launchApp()
        rule.waitForText("Threads")
    }

    @Test
    fun debugBackendPickerPointsSignInAtTheChosenBackend() {
        val name = BuboTestBackend.uniqueName("dbg")
        BuboTestBackend.registerUser(name)
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The backend picker is expected only in a debuggable app, so the flag is set on the app's
        // ApplicationInfo.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // Starts on Live, which this test environment cannot reach.
        BuboTestBackend.launchApp(environment = BuboBackendEnvironment.Live)
        // The session check on the unreachable Live backend has to fail before the form shows.
        rule.waitForText("Debug backend", timeoutMillis = 40_000)
        // Picking Local must be stored in the backend preferences before the test goes on.
        rule.onNodeWithText("Local").performClick()
        rule.waitUntil { BuboBackendPreferences(context).currentEnvironment() == BuboBackendEnvironment.Local }
        // The app checks the session again on the chosen backend before the form returns.
        rule.waitForIdle()
        rule.waitForText("Welcome back")
        signIn(name, "pw12345")
        rule.waitForText("Threads")
    }

    @Test
    fun registerReachesHomeAndASecondStartRestoresTheSession() {
        val name = BuboTestBackend.uniqueName("reg")
        BuboTestBackend.launchApp().use {
            rule.waitForText("Welcome back")
            // Switches to registration, which adds the Email and Confirm password fields.
            rule.onNodeWithText("Need an account? Register").performClick()
            rule.onNodeWithText("Username").performTextInput(name)
            rule.onNodeWithText("Email").performTextInput("$name@mail.example")
            rule.onNodeWithText("Password").performTextInput("pw12345")
            rule.onNodeWithText("Confirm password").performTextInput("pw12345")
            // A successful registration goes straight to home without a separate sign-in.
            rule.onNodeWithText("Create account").performClick()
            rule.waitForText("Threads")
        }
        // The second launch goes straight to home from the session stored by registration.
        BuboTestBackend.launchApp()
        rule.waitForText("Threads")
    }

    @Test
    fun resetLinkCompletesAResetAndTheNewPasswordSignsIn() {
        val name = BuboTestBackend.uniqueName("rst")
        BuboTestBackend.registerUser(name)
        BuboTestBackend.launchApp().use {
            rule.waitForText("Welcome back")
            rule.onNodeWithText("Forgot password?").performClick()
            rule.onNodeWithText("Email").performTextInput("$name@mail.example")
            rule.onNodeWithText("Send reset email").performClick()
            rule.waitForText("Back to sign in")
            // The token exists only after the server has processed the request, so the test waits
            // for it before building the link.
            rule.waitUntil(10_000) { BuboTestBackend.server.lastPasswordResetToken != null }
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Builds a reset link on the backend's base URL, with the token as the query parameter.
        val link = Uri.parse("${BuboTestBackend.server.baseUrl}reset-password?token=${BuboTestBackend.server.lastPasswordResetToken}")
        // Launching with the link as intent data opens the new-password screen.
        BuboTestBackend.launchApp(Intent(context, MainActivity::class.java).setData(link))
        rule.waitForText("Choose a new password")
        rule.onNodeWithText("New password").performTextInput("fresh789")
        rule.onNodeWithText("Confirm new password").performTextInput("fresh789")
        rule.onNodeWithText("Update password").performClick()
        // After the update the app returns to the sign-in form, where the new password is used.
        rule.waitForText("Welcome back")
        signIn(name, "fresh789")
        rule.waitForText("Threads")
    }

    @Test
    fun emptyFieldsAndAMismatchedConfirmationShowTheirMessages() {
        BuboTestBackend.launchApp()
        rule.waitForText("Welcome back")
        // Tapping Sign in with both fields empty shows a validation message.
        rule.onNodeWithText("Sign in").performClick()
        rule.waitForText("Enter your username and password.")
        rule.onNodeWithText("Need an account? Register").performClick()
        rule.onNodeWithText("Username").performTextInput("mia")
        rule.onNodeWithText("Email").performTextInput("mia@mail.example")
        rule.onNodeWithText("Password").performTextInput("one")
        rule.onNodeWithText("Confirm password").performTextInput("two")
        // A confirmation that differs from the password shows its own message.
        rule.onNodeWithText("Create account").performClick()
        rule.waitForText("Passwords do not match.")
    }
}
