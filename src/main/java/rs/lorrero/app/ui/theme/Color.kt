/*
 * Defines the app's fixed colour palette as opaque Compose colours: a light set first, then a
 * Night set for dark mode. The theme code maps both sets into Material colour schemes and helper
 * colours.
 */
package rs.lorrero.app.ui.theme

import androidx.compose.ui.graphics.Color

val BuboBlue = Color(0xFF2044AA)
val BuboBlueBright = Color(0xFF2F63D9)
val BuboBlueDark = Color(0xFF17357F)
val BuboInk = Color(0xFF283046)
val BuboMuted = Color(0xFF67748F)
val BuboWarm = Color(0xFFF8F4ED)
val BuboCool = Color(0xFFEEF2FA)
val BuboDanger = Color(0xFFB42318)
val BuboDangerSurface = Color(0xFFFFF1F2)
val BuboSuccess = Color(0xFF146C2E)
val BuboSuccessSurface = Color(0xFFE8F7EC)

/**
 * BuboNight must stay unique to the dark scheme's background, because buboIsDarkTheme detects dark
 * mode by comparing against it.
 */
val BuboNight = Color(0xFF071125)
val BuboNightPanel = Color(0xFF0B1730)
val BuboNightPanelSoft = Color(0xFF101F3A)
val BuboNightBorder = Color(0xFF1B2E55)
val BuboNightText = Color(0xFFF5F7FB)
val BuboNightMuted = Color(0xFFB8C4DD)
val BuboNightDangerSurface = Color(0xFF3A1216)
val BuboNightSuccessSurface = Color(0xFF0F2D1B)
