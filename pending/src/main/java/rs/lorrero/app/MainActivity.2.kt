package rs.lorrero.app

import android.content.res.Configuration
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.util.Locale
import rs.lorrero.app.data.localization.BuboLanguagePreferences

private const val BUBO_SYSTEM_NAVIGATION_BAR_COLOR = 0xFF17357F.toInt()
private const val BUBO_SYSTEM_NAVIGATION_BAR_DARK_COLOR = 0xFF050B1A.toInt()

@Composable
private fun BuboLocalizedContent(
    languageTag: String,
    activityResultRegistryOwner: ActivityResultRegistryOwner,
    onBackPressedDispatcherOwner: OnBackPressedDispatcherOwner,
    content: @Composable () -> Unit,
) {
    val baseContext = LocalContext.current
    val baseConfiguration = LocalConfiguration.current
    val normalizedLanguageTag = BuboLanguagePreferences.normalizeLanguageTag(languageTag)
    val requestedLocale = remember(normalizedLanguageTag) {
        // A null or blank normalized tag yields no locale, so the content runs with the inherited
        // context and configuration untouched.
        normalizedLanguageTag?.takeIf(String::isNotBlank)?.let(Locale::forLanguageTag)
    }
    if (requestedLocale == null) {
        content()
        return
    }

    val localeConfiguration = remember(baseConfiguration, requestedLocale) {
        // Copied so the ambient configuration is not mutated; layout direction follows the locale
        // so right-to-left languages mirror.
        Configuration(baseConfiguration).apply {
            setLocale(requestedLocale)
            setLayoutDirection(requestedLocale)
        }
    }
    val localizedContext = remember(baseContext, localeConfiguration) {
        baseContext.createConfigurationContext(localeConfiguration)
    }

    // The localized context is not the activity itself, so the result-registry and back-press
    // owners are provided directly instead of being found through it.
    CompositionLocalProvider(
        LocalActivityResultRegistryOwner provides activityResultRegistryOwner,
        LocalOnBackPressedDispatcherOwner provides onBackPressedDispatcherOwner,
        LocalContext provides localizedContext,
        LocalConfiguration provides localeConfiguration,
    ) {
        content()
    }
}
