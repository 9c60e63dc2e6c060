/*
 * Builds a light and a dark Material 3 colour scheme from the palette, and BUBOTheme installs one
 * of them. The helper composables read the installed scheme to pick panel, text, divider and
 * status colours. They detect dark mode from the scheme's background, not from the system setting,
 * so they only give matching colours inside BUBOTheme content.
 */
package rs.lorrero.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here, such as error, keep Material's dark defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = BuboBlueBright,
    onPrimary = Color.White,
    secondary = BuboNightMuted,
    onSecondary = BuboNightText,
    tertiary = BuboBlue,
    onTertiary = Color.White,
    background = BuboNight,
    onBackground = BuboNightText,
    surface = BuboNightPanel,
    onSurface = BuboNightText,
    surfaceVariant = BuboNightPanelSoft,
    onSurfaceVariant = BuboNightMuted,
    outline = BuboNightBorder
)

/**
 * Outline is left unset here, so it falls back to Material's light default. The surfaceVariant
 * literal equals the light value of buboSubtlePanelColor.
 */
private val LightColorScheme = lightColorScheme(
    primary = BuboBlue,
    onPrimary = Color.White,
    secondary = BuboMuted,
    onSecondary = Color.White,
    tertiary = BuboBlueBright,
    onTertiary = Color.White,
    background = BuboCool,
    onBackground = BuboInk,
    surface = BuboWarm,
    onSurface = BuboInk,
    surfaceVariant = Color(0xFFF8FAFF)
)

// The dark scheme is recognised by its background colour.
@Composable
fun buboIsDarkTheme(): Boolean = MaterialTheme.colorScheme.background == BuboNight

/**
 * Gives BuboNight in the dark scheme and BuboCool in the light one.
 */
@Composable
fun buboScreenColor(): Color = MaterialTheme.colorScheme.background

@Composable
fun buboPanelColor(): Color =
    if (buboIsDarkTheme()) BuboNightPanel else Color.White

@Composable
fun buboSubtlePanelColor(): Color =
    if (buboIsDarkTheme()) BuboNightPanelSoft else Color(0xFFF8FAFF)

@Composable
fun buboElevatedPanelColor(): Color =
    if (buboIsDarkTheme()) Color(0xFF0E1B34) else Color.White

@Composable
fun buboPrimaryTextColor(): Color = MaterialTheme.colorScheme.onSurface

@Composable
fun buboSecondaryTextColor(): Color =
    if (buboIsDarkTheme()) BuboNightMuted else BuboMuted

@Composable
fun buboDividerColor(): Color =
    if (buboIsDarkTheme()) BuboNightBorder else Color(0xFFE8ECF6)

/**
 * A single Color(Long) call gets one of two literal ARGB values.
 */
@Composable
fun buboChipColor(): Color =
    Color(if (buboIsDarkTheme()) 0xFF13284A else 0xFFEAF0FF)

@Composable
fun buboDangerPanelColor(): Color =
    if (buboIsDarkTheme()) BuboNightDangerSurface else BuboDangerSurface

@Composable
fun buboSuccessPanelColor(): Color =
    if (buboIsDarkTheme()) BuboNightSuccessSurface else BuboSuccessSurface

/**
 * darkTheme defaults to the system setting. Passing it explicitly overrides that setting, and the
 * helpers follow because they read the installed scheme.
 */
@Composable
fun BUBOTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Typography here is the top-level val in this package, not the Material class of the same
    // name.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content
    )
}
