/*
 * Hosts the app's Compose UI. On creation it reads the saved language and appearance choices, and
 * any notification or deep-link targets in the launching intent, into observable state. It then
 * renders BuboApp inside a localized, themed wrapper that reads that state. Callbacks passed to
 * BuboApp write preferences back and clear each one-shot request once handled. Start and stop
 * callbacks flip a foreground flag and cancel or launch a coroutine that polls for chat messages
 * while the activity is stopped, and onNewIntent refreshes the requests for an activity that
 * already exists.
 */
package rs.lorrero.app

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.SystemBarStyle
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import rs.lorrero.app.data.appearance.BuboAppearancePreferences
import rs.lorrero.app.data.appearance.shouldUseBuboDarkTheme
import rs.lorrero.app.data.localization.BuboLanguagePreferences
import rs.lorrero.app.data.notifications.BuboBackgroundChatNotifier
import rs.lorrero.app.data.notifications.BuboChatNotificationGateway
import rs.lorrero.app.ui.auth.BuboApp
import rs.lorrero.app.ui.theme.BUBOTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose state read inside setContent, so every change here recomposes BuboApp with the new
     * value.
     */
    private val isAppInForeground = mutableStateOf(false)
    /**
     * One-shot navigation requests: null means nothing pending; they are set from intents and
     * reset to null by the matching handled callback.
     */
    private val requestedConversationId = mutableStateOf<Int?>(null)
    private val requestedThreadId = mutableStateOf<Int?>(null)
    private val requestedThreadNotificationId = mutableStateOf<Int?>(null)
    private val requestedPasswordResetToken = mutableStateOf<String?>(null)
    /**
     * Empty only until onCreate loads the saved tag, which happens before setContent runs.
     */
    private val selectedLanguageTag = mutableStateOf("")
    private lateinit var languagePreferences: BuboLanguagePreferences
    private val selectedAppearanceMode = mutableStateOf("")
    private lateinit var appearancePreferences: BuboAppearancePreferences
    private lateinit var backgroundChatNotifier: BuboBackgroundChatNotifier
    /**
     * Handle of the running poll coroutine; null whenever polling is stopped.
     */
    private var backgroundNotificationJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backgroundChatNotifier = BuboBackgroundChatNotifier(applicationContext)
        languagePreferences = BuboLanguagePreferences(applicationContext)
        appearancePreferences = BuboAppearancePreferences(applicationContext)
        // Preferences are read before setContent so the first frame already uses the saved
        // language and appearance.
        selectedLanguageTag.value = languagePreferences.currentLanguageTag()
        selectedAppearanceMode.value = appearancePreferences.currentAppearanceMode()
        requestedConversationId.value = requestedConversationId(intent)
        requestedThreadId.value = requestedThreadId(intent)
        requestedThreadNotificationId.value = requestedThreadNotificationId(intent)
        requestedPasswordResetToken.value = requestedPasswordResetToken(intent)
        // Light bars are applied before composition exists; the LaunchedEffect below reapplies
        // them once the effective theme is known.
        applyBuboSystemBars(false)
        setContent {
            val systemUsesDarkTheme = isSystemInDarkTheme()
            val useDarkTheme = shouldUseBuboDarkTheme(selectedAppearanceMode.value, systemUsesDarkTheme)
            // Keyed on useDarkTheme, so the bars are restyled only when the effective theme flips,
            // for example when the system switches to dark mode.
            LaunchedEffect(useDarkTheme) {
                applyBuboSystemBars(useDarkTheme)
            }
            // The activity is passed as both owners because the wrapper replaces LocalContext and
            // provides these owners explicitly.
            BuboLocalizedContent(selectedLanguageTag.value, this@MainActivity, this@MainActivity) {
                BUBOTheme(darkTheme = useDarkTheme) {
                    // The language and appearance callbacks re-read the preference after writing
                    // it, so the state holds what the preference object reports rather than the
                    // raw argument.
                    BuboApp(
                        isAppInForeground = isAppInForeground.value,
                        selectedLanguageTag = selectedLanguageTag.value,
                        onApplyLanguage = { languageTag ->
                            languagePreferences.setLanguageTag(languageTag)
                            selectedLanguageTag.value = languagePreferences.currentLanguageTag()
                        },
                        selectedAppearanceMode = selectedAppearanceMode.value,
                        systemUsesDarkTheme = useDarkTheme,
                        onSelectAppearance = { mode ->
                            appearancePreferences.setAppearanceMode(mode)
                            selectedAppearanceMode.value = appearancePreferences.currentAppearanceMode()
                        },
                        requestedConversationId = requestedConversationId.value,
                        onRequestedConversationHandled = { requestedConversationId.value = null },
                        requestedThreadId = requestedThreadId.value,
                        requestedThreadNotificationId = requestedThreadNotificationId.value,
                        onRequestedThreadHandled = {
                            requestedThreadId.value = null
                            requestedThreadNotificationId.value = null
                        },
                        requestedPasswordResetToken = requestedPasswordResetToken.value,
                        onRequestedPasswordResetHandled = { requestedPasswordResetToken.value = null },
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Polling is cancelled before the UI is marked foreground, so the background notifier does
        // not keep running while the app is visible.
        stopBackgroundNotificationPolling()
        isAppInForeground.value = true
    }

    override fun onStop() {
        // The flag is cleared before polling starts, and super.onStop runs last, after both steps.
        isAppInForeground.value = false
        startBackgroundNotificationPolling()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the launching one.
        setIntent(intent)
        // Every request is overwritten, so a target missing from the new intent clears any request
        // still pending from the previous one.
        requestedConversationId.value = requestedConversationId(intent)
        requestedThreadId.value = requestedThreadId(intent)
        requestedThreadNotificationId.value = requestedThreadNotificationId(intent)
        requestedPasswordResetToken.value = requestedPasswordResetToken(intent)
    }

    /**
     * A missing extra yields -1, and takeIf turns every value of 0 or below into null; an extra of
     * 42 gives 42, an extra of 0 gives null.
     */
    private fun requestedConversationId(intent: Intent?): Int? {
        val conversationId = intent
            ?.getIntExtra(BuboChatNotificationGateway.EXTRA_CONVERSATION_ID, -1)
            ?: -1
        return conversationId.takeIf { it > 0 }
    }

    /**
     * Same rule as the conversation id: only positive values become a request.
     */
    private fun requestedThreadId(intent: Intent?): Int? {
        val threadId = intent
            ?.getIntExtra(BuboChatNotificationGateway.EXTRA_THREAD_ID, -1)
            ?: -1
        return threadId.takeIf { it > 0 }
    }

    /**
     * Same rule again; only a positive notification id is kept.
     */
    private fun requestedThreadNotificationId(intent: Intent?): Int? {
        val notificationId = intent
            ?.getIntExtra(BuboChatNotificationGateway.EXTRA_THREAD_NOTIFICATION_ID, -1)
            ?: -1
        return notificationId.takeIf { it > 0 }
    }

    // Extracts the token from a "/reset-password?token=..." deep link.
    private fun requestedPasswordResetToken(intent: Intent?): String? {
        // Intents without a data URI carry no reset request.
        val data = intent?.data ?: return null
        // Trailing slashes are trimmed, so "/reset-password/" matches as well; a null path becomes
        // empty and fails the check.
        val path = data.path?.trimEnd('/').orEmpty()
        if (path != "/reset-password") return null
        // Whitespace is trimmed, and a blank or absent token yields null; "?token= abc " gives
        // "abc".
        return data.getQueryParameter("token")?.trim()?.takeIf { it.isNotEmpty() }
    }

    // Polls for new chat messages every 4 seconds while the app is in the background.
    private fun startBackgroundNotificationPolling() {
        // Guards against starting a second loop if onStop runs again while a job is still active.
        if (backgroundNotificationJob?.isActive == true) return
        // lifecycleScope is not cancelled by onStop, so the loop keeps running in the background
        // until stopBackgroundNotificationPolling or destruction cancels it.
        backgroundNotificationJob = lifecycleScope.launch {
            // isActive is rechecked each round, and delay is cancellable, so cancel ends the loop
            // even in the middle of a wait.
            while (isActive) {
                backgroundChatNotifier.pollOnce()
                delay(BuboBackgroundChatNotifier.FAST_BACKGROUND_POLL_INTERVAL_MS)
            }
        }
    }

    private fun stopBackgroundNotificationPolling() {
        backgroundNotificationJob?.cancel()
        backgroundNotificationJob = null
    }

    /**
     * Status bar icons follow the theme, while the navigation bar always uses the dark style on a
     * fixed brand color so its icons stay light.
     */
    internal fun applyBuboSystemBars(darkTheme: Boolean) {
        enableEdgeToEdge(
            statusBarStyle = when {
                darkTheme -> SystemBarStyle.dark(Color.TRANSPARENT)
                else -> SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
            },
            navigationBarStyle = SystemBarStyle.dark(
                if (darkTheme) BUBO_SYSTEM_NAVIGATION_BAR_DARK_COLOR else BUBO_SYSTEM_NAVIGATION_BAR_COLOR,
            ),
        )
    }
}

/**
 * Written as a Long literal because the 0xFF alpha byte exceeds Int.MAX_VALUE; toInt wraps it to
 * the signed ARGB Int that Android color APIs take.
 */
private const val BUBO_SYSTEM_NAVIGATION_BAR_COLOR = 0xFF17357F.toInt()
private const val BUBO_SYSTEM_NAVIGATION_BAR_DARK_COLOR = 0xFF050B1A.toInt()

/**
 * Swaps in a context and configuration for the chosen locale. The activity-result and back-press
 * owners are provided directly, so they do not have to be found through the replacement context,
 * which is not the activity.
 */
@Composable
private fun BuboLocalizedContent(
    languageTag: String,
    activityResultRegistryOwner: ActivityResultRegistryOwner,
    onBackPressedDispatcherOwner: OnBackPressedDispatcherOwner,
    content: @Composable () -> Unit,
) {
    val baseContext = LocalContext.current
    val baseConfiguration = LocalConfiguration.current
    // A null or blank normalized tag means no locale override: the inherited context and
    // configuration are used.
    val normalizedLanguageTag = BuboLanguagePreferences.normalizeLanguageTag(languageTag)
    val requestedLocale = remember(normalizedLanguageTag) {
        normalizedLanguageTag?.takeIf(String::isNotBlank)?.let(Locale::forLanguageTag)
    }
    // Without a locale the inherited context and configuration are provided as they are; content
    // stays in the same place either way, so switching language keeps the app's state.
    val localeConfiguration = remember(baseConfiguration, requestedLocale) {
        requestedLocale?.let {
            // A copy is made, so the configuration shared with the rest of the activity is never
            // mutated.
            Configuration(baseConfiguration).apply {
                setLocale(requestedLocale)
                // Layout direction follows the locale, so right-to-left languages mirror the
                // layout.
                setLayoutDirection(requestedLocale)
            }
        } ?: baseConfiguration
    }
    // createConfigurationContext returns a context whose resources resolve strings for the
    // requested locale, and it is rebuilt only when the base context or configuration changes.
    val localizedContext = remember(baseContext, localeConfiguration) {
        if (requestedLocale == null) baseContext else baseContext.createConfigurationContext(localeConfiguration)
    }

    CompositionLocalProvider(
        LocalActivityResultRegistryOwner provides activityResultRegistryOwner,
        LocalOnBackPressedDispatcherOwner provides onBackPressedDispatcherOwner,
        LocalContext provides localizedContext,
        LocalConfiguration provides localeConfiguration,
    ) {
        content()
    }
}
