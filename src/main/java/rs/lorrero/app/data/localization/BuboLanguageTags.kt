/*
 * Language tags the app accepts, with one constant standing for the system language.
 */
package rs.lorrero.app.data.localization

const val BUBO_LANGUAGE_SYSTEM = ""

const val BUBO_LANGUAGE_SERBIAN = "sr"

const val BUBO_LANGUAGE_ENGLISH = "en"

internal val BUBO_SUPPORTED_LANGUAGE_TAGS = setOf(
    BUBO_LANGUAGE_SYSTEM,
    BUBO_LANGUAGE_ENGLISH,
    BUBO_LANGUAGE_SERBIAN
)
