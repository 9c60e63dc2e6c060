/*
 * Stores the user's chosen app language in private shared preferences, normalizing the tag on both
 * read and write so only supported tags come back.
 */
package rs.lorrero.app.data.localization

import android.content.Context
import android.content.SharedPreferences

import java.util.Locale

class BuboLanguagePreferences(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "bubo_language_preferences",
        Context.MODE_PRIVATE
    )

    /**
     * A missing key reads as the system-language tag.
     */
    fun currentLanguageTag(): String {
        return normalizeLanguageTag(
            preferences.getString(KEY_LANGUAGE_TAG, BUBO_LANGUAGE_SYSTEM).orEmpty()
        )
    }

    /**
     * An unsupported tag is stored as the system-language tag, and apply() writes in the
     * background.
     */
    fun setLanguageTag(languageTag: String) {
        preferences.edit()
            .putString(KEY_LANGUAGE_TAG, normalizeLanguageTag(languageTag))
            .apply()
    }

    companion object {
        private const val KEY_LANGUAGE_TAG = "language_tag"

        // Unsupported or missing tags fall back to the system language.
        fun normalizeLanguageTag(languageTag: String?): String {
            // Example: " EN " trims and lowercases to "en", which is kept, while "de" is not in
            // the supported set and returns the system tag.
            val normalizedTag = languageTag?.trim()?.lowercase(Locale.ROOT).orEmpty()
            return normalizedTag.takeIf { BUBO_SUPPORTED_LANGUAGE_TAGS.contains(it) }
                ?: BUBO_LANGUAGE_SYSTEM
        }
    }
}
