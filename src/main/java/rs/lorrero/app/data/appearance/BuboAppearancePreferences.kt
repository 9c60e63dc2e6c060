/*
 * Stores the appearance mode (follow system, light or dark) in app-private shared preferences and
 * decides from it whether to use the dark theme. Reads, writes and shouldUseBuboDarkTheme all pass
 * the value through normalizeAppearanceMode, so unknown or null input always ends up as the system
 * mode.
 */
package rs.lorrero.app.data.appearance

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

const val BUBO_APPEARANCE_SYSTEM: String = ""

const val BUBO_APPEARANCE_LIGHT: String = "light"

const val BUBO_APPEARANCE_DARK: String = "dark"

/**
 * For example, " Dark " is trimmed and lowercased to "dark", so the result is true whatever
 * systemDarkTheme says.
 */
fun shouldUseBuboDarkTheme(
    appearanceMode: String,
    systemDarkTheme: Boolean,
): Boolean = when (BuboAppearancePreferences.normalizeAppearanceMode(appearanceMode)) {
    BUBO_APPEARANCE_DARK -> true
    BUBO_APPEARANCE_LIGHT -> false
    else -> systemDarkTheme
}

class BuboAppearancePreferences(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun currentAppearanceMode(): String = normalizeAppearanceMode(
        preferences.getString(KEY_APPEARANCE_MODE, BUBO_APPEARANCE_SYSTEM),
    )

    /**
     * Invalid input is saved as the system mode, and apply writes to disk asynchronously.
     */
    fun setAppearanceMode(appearanceMode: String) {
        preferences
            .edit()
            .putString(KEY_APPEARANCE_MODE, normalizeAppearanceMode(appearanceMode))
            .apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "bubo_appearance_preferences"
        private const val KEY_APPEARANCE_MODE = "appearance_mode"

        fun normalizeAppearanceMode(appearanceMode: String?): String {
            // Locale.ROOT keeps lowercasing the same on every device locale, and null becomes an
            // empty string.
            val trimmed = appearanceMode?.trim()?.lowercase(Locale.ROOT).orEmpty()
            return trimmed
                .takeIf { it in BUBO_SUPPORTED_APPEARANCE_MODES }
                ?: BUBO_APPEARANCE_SYSTEM
        }
    }
}

/**
 * Contains the empty system value, so blank input passes the check unchanged.
 */
private val BUBO_SUPPORTED_APPEARANCE_MODES = setOf(
    BUBO_APPEARANCE_SYSTEM,
    BUBO_APPEARANCE_LIGHT,
    BUBO_APPEARANCE_DARK,
)
