/*
 * Checks, under Robolectric, how the chosen backend environment is kept in shared preferences and
 * how a base URL is normalized. The first test sets a value through one preferences object, reads
 * it through a fresh one, and then writes an unknown name straight into the store. The second test
 * passes raw strings to the config.
 */
package rs.lorrero.app.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lorrero.app.data.network.BuboApiConfig
import rs.lorrero.app.data.network.BuboBackendEnvironment
import rs.lorrero.app.data.network.BuboBackendPreferences

@RunWith(RobolectricTestRunner::class)
class BuboBackendSettingsTest {
    @Test
    fun storedBackendIsReadBackAndUnknownFallsBack() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val preferences = BuboBackendPreferences(context)
        // Nothing has been stored yet, so Live is expected as the default.
        assertEquals(BuboBackendEnvironment.Live, preferences.currentEnvironment())
        preferences.setEnvironment(BuboBackendEnvironment.Local)
        // A new instance over the same context must see the choice, so the value lives in storage
        // and not in the object.
        assertEquals(BuboBackendEnvironment.Local, BuboBackendPreferences(context).currentEnvironment())
        assertEquals(BuboBackendEnvironment.Local.baseUrl, preferences.currentBaseUrl())
        // Skips setEnvironment and writes an unrecognised name under the preference file and key
        // the reader is expected to use; reading it must fall back to Live instead of failing.
        context.getSharedPreferences("bubo_backend_preferences", 0).edit().putString("selected_backend", "staging").commit()
        assertEquals(BuboBackendEnvironment.Live, preferences.currentEnvironment())
    }

    @Test
    fun baseUrlIsTrimmedAndGetsATrailingSlash() {
        // Surrounding spaces are dropped and a missing trailing slash is added, while an existing
        // slash is not doubled.
        assertEquals("http://host/api/", BuboApiConfig(" http://host/api ").normalizedBaseUrl())
        assertEquals("http://host/", BuboApiConfig("http://host/").normalizedBaseUrl())
        // A blank URL is rejected with IllegalArgumentException instead of being turned into a
        // bare slash.
        assertThrows(IllegalArgumentException::class.java) { BuboApiConfig("  ").normalizedBaseUrl() }
    }
}
