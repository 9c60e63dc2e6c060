/*
 * Exercises the Profile tab of MainActivity under Robolectric against the stub server. It covers
 * account fields, avatar upload, the block list, language, appearance, logout and the in-app
 * update check. Helpers sign in, launch the app and open the tab, returning the ActivityScenario
 * for tests that need the activity. The update tests first set the stub's manifest fields and the
 * package manager's install permission, then press "Check for updates". Outcomes are read from
 * on-screen messages, intents caught by Robolectric shadows, the stub's own state and the
 * downloaded file in the cache directory.
 */
package rs.lorrero.app.ui.profile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsControllerCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lorrero.app.BuboTestBackend
import rs.lorrero.app.data.appearance.BUBO_APPEARANCE_DARK
import rs.lorrero.app.data.appearance.BuboAppearancePreferences
import rs.lorrero.app.waitForText

/** The Profile screen's jobs, through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class BuboProfileScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each use reads whatever server BuboTestBackend holds at that moment.
     */
    private val server get() = BuboTestBackend.server

    /** Signs [name] in, starts the app and opens the Profile tab. */
    private fun openProfile(name: String = BuboTestBackend.uniqueName("pro")) = BuboTestBackend.signInAs(name).let { showProfile() }

    /**
     * also returns launchApp's ActivityScenario unchanged, so callers get the running activity
     * after the tab has opened.
     */
    private fun showProfile() = BuboTestBackend.launchApp().also {
        rule.waitForText("Profile")
        tab("Profile").performClick()
        rule.waitForText("Your account and settings")
    }

    /**
     * Matching on Role.Tab as well as text clicks the navigation tab and not another node that
     * also shows "Profile".
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /**
     * Picks an editable node whose label or text matches, so a plain text with the same words is
     * skipped.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun usernameThenEmailChangedShowInTheProfile() {
        openProfile()
        val newName = BuboTestBackend.uniqueName("bea")
        field("Username").performTextReplacement(newName)
        // The screen has two Save buttons, and index 0 is the username's. performScrollTo brings
        // it on screen before the click.
        rule.onAllNodesWithText("Save")[0].performScrollTo().performClick()
        rule.waitForText("Username updated.")
        // Exactly two nodes must show the new name after saving, one of them the edited field
        // itself.
        rule.onAllNodesWithText(newName).assertCountEquals(2)
        field("Email").performTextReplacement("$newName@new.example")
        // Index 1 is the email's Save.
        rule.onAllNodesWithText("Save")[1].performScrollTo().performClick()
        rule.waitForText("Email updated. Check your inbox to verify it.")
        rule.onAllNodesWithText("$newName@new.example").assertCountEquals(2)
    }

    @Test
    fun emptyUsernameShowsTheControllersMessage() {
        openProfile()
        field("Username").performTextReplacement("")
        rule.onAllNodesWithText("Save")[0].performScrollTo().performClick()
        rule.waitForText("Enter a username.")
    }

    @Test
    fun pickedAvatarIsUploaded() {
        val name = BuboTestBackend.uniqueName("ava")
        val scenario = openProfile(name)
        rule.onNodeWithText("Change photo").performClick()
        rule.onNodeWithText("Browse files").performClick()
        // The picked file is a temporary file with three arbitrary bytes. The test expects the app
        // to upload it as is.
        val image = File.createTempFile("owl", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        rule.waitForText("Avatar updated.")
        // The upload is checked on the server side too: api/me for this user must carry a
        // non-empty avatar_url.
        val me = server.request("GET", "api/me", asUser = name).asJsonObject["user"].asJsonObject
        assertTrue(me["avatar_url"].asString.isNotEmpty())
    }

    @Test
    fun blockedUserIsListedThenUnblocked() {
        val name = BuboTestBackend.uniqueName("cal")
        val other = BuboTestBackend.uniqueName("dan")
        // Both users must exist before the block request, because the stub's request rejects
        // unknown asUser names and the path names other.
        BuboTestBackend.registerUser(other)
        BuboTestBackend.signInAs(name)
        // The block is seeded before showProfile, so the profile's first load already lists other.
        server.request("POST", "api/users/$other/private-chat-block", asUser = name)
        showProfile()
        rule.waitForText(other)
        // Only one user is blocked, so exactly one "Unblock" exists. After the click, other's name
        // must leave the screen.
        rule.onNodeWithText("Unblock").performScrollTo().performClick()
        rule.waitForText("$other is unblocked.")
        rule.onNodeWithText(other).assertDoesNotExist()
    }

    @Test
    fun serbianShowsSerbianLabelsThenTheSystemLanguageAgain() {
        openProfile()
        rule.onNodeWithText("Srpski").performScrollTo().performClick()
        // "Teme" shows that Serbian labels are in place. Going back to the system language must
        // bring back the English "Threads".
        rule.waitForText("Teme")
        // The Profile tab stays open across the switch.
        rule.onNodeWithText("Jezik sistema").performScrollTo().performClick()
        rule.waitForText("Threads")
    }

    @Test
    fun darkIsStoredAndApplied() {
        val scenario = openProfile()
        rule.onNodeWithText("Dark").performScrollTo().performClick()
        // waitUntil with its default timeout polls the stored appearance until it is dark.
        // waitForIdle then lets the UI apply it. Light status bars must be off, which is the dark
        // setting.
        rule.waitUntil { BuboAppearancePreferences(ApplicationProvider.getApplicationContext<Context>()).currentAppearanceMode() == BUBO_APPEARANCE_DARK }
        rule.waitForIdle()
        scenario.onActivity { assertFalse(WindowInsetsControllerCompat(it.window, it.window.decorView).isAppearanceLightStatusBars) }
    }

    @Test
    fun logoutAfterConfirmationReturnsToSignIn() {
        openProfile()
        rule.onNodeWithText("Log out").performScrollTo().performClick()
        // The first Log out opens a confirmation that shows the same label, and onLast takes the
        // confirmation's button.
        rule.onAllNodesWithText("Log out").onLast().performClick()
        rule.waitForText("Welcome back")
    }

    private val application get() = ApplicationProvider.getApplicationContext<Application>()

    /** Sets the stub's update and whether installs are allowed, then asks the app to check. */
    private fun checkForUpdate(versionCode: Int, sha256: String? = null, installsAllowed: Boolean = false) = openProfile().also {
        // In these tests 2 is offered as an update and 1 is reported as up to date.
        server.apkVersionCode = versionCode
        // null lets the manifest report the real SHA-256 of apkBytes.
        server.apkSha256Override = sha256
        // Robolectric keeps both across tests: this flag, and FileProvider's roots in an earlier test's cache directory.
        shadowOf(application.packageManager).setCanRequestPackageInstalls(installsAllowed)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
    }

    @Test
    fun newerVersionIsOfferedAndItsApkOpensTheInstaller() {
        // installsAllowed is true here, so the app is allowed to go on to the installer rather
        // than to the permission screen.
        checkForUpdate(2, installsAllowed = true)
        rule.waitForText("Update available")
        rule.onNodeWithText("Download and install").performScrollTo().performClick()
        rule.waitForText("Installer opened")
        // The installer intent must view an APK by MIME type, through the app's FileProvider
        // authority, with read permission granted. The cached file must equal the server's
        // apkBytes byte for byte.
        val installer = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("rs.lorrero.app.fileprovider", installer.data?.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(server.apkBytes, File(application.cacheDir, "updates/bubo-latest.apk").readBytes())
    }

    @Test
    fun installsNotAllowedYetOpenTheirSettingsScreen() {
        // installsAllowed stays false, so Download and install must open the unknown-sources
        // settings for this package instead.
        checkForUpdate(2)
        rule.waitForText("Download and install")
        rule.onNodeWithText("Download and install").performScrollTo().performClick()
        rule.waitForText("Permission needed")
        val settings = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:rs.lorrero.app", settings.dataString)
    }

    @Test
    fun wrongSha256FailsWithItsMessage() {
        // The override is 64 hex characters, the length of a SHA-256 digest. The manifest value is
        // therefore well-formed, and the test expects the downloaded bytes to be refused with the
        // mismatch message.
        checkForUpdate(2, sha256 = "0".repeat(64))
        rule.waitForText("Download and install")
        rule.onNodeWithText("Download and install").performScrollTo().performClick()
        rule.waitForText("The downloaded update is damaged: its SHA-256 does not match. Try again.")
    }

    @Test
    fun noNewerVersionShowsUpToDate() {
        // Version 1 is not newer, so no download is offered.
        checkForUpdate(1)
        rule.waitForText("You're up to date")
    }
}
