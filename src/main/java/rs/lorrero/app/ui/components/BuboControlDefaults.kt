/*
 * Builds the Material 3 color sets for primary buttons, danger buttons and outlined text fields.
 * Button colors use only fixed constants, while the text field colors also read theme-dependent
 * helpers. Each function is @Composable, so it must be called during composition.
 */
package rs.lorrero.app.ui.components

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import rs.lorrero.app.ui.theme.BuboBlue
import rs.lorrero.app.ui.theme.BuboDanger
import rs.lorrero.app.ui.theme.buboDividerColor
import rs.lorrero.app.ui.theme.buboIsDarkTheme
import rs.lorrero.app.ui.theme.buboPanelColor
import rs.lorrero.app.ui.theme.buboPrimaryTextColor
import rs.lorrero.app.ui.theme.buboSecondaryTextColor
import rs.lorrero.app.ui.theme.buboSubtlePanelColor

/**
 * When disabled, the container fades to 0.42 alpha and the text to 0.82, so the button stays
 * recognizably blue.
 */
@Composable
fun buboPrimaryButtonColors(): ButtonColors =
  ButtonDefaults.buttonColors(
    containerColor = BuboBlue,
    contentColor = Color.White,
    disabledContainerColor = BuboBlue.copy(alpha = 0.42f),
    disabledContentColor = Color.White.copy(alpha = 0.82f),
  )

/**
 * Follows the primary pattern, but the disabled danger container fades further, to 0.36 alpha.
 */
@Composable
fun buboDangerButtonColors(): ButtonColors =
  ButtonDefaults.buttonColors(
    containerColor = BuboDanger,
    contentColor = Color.White,
    disabledContainerColor = BuboDanger.copy(alpha = 0.36f),
    disabledContentColor = Color.White.copy(alpha = 0.82f),
  )

/**
 * Resolves the theme colors once, then spreads them across field states, while focus and error
 * states use the fixed blue and danger colors.
 */
@Composable
fun buboOutlinedTextFieldColors(): TextFieldColors {
  val primaryText = buboPrimaryTextColor()
  val mutedText = buboSecondaryTextColor()
  val fieldBackground = buboPanelColor()
  val disabledBackground = buboSubtlePanelColor()
  val border = buboDividerColor()
  // Dark theme reuses the divider color for the idle border; light theme uses a fixed color,
  // though disabled borders still use the divider.
  val unfocusedBorder = if (buboIsDarkTheme()) border else Color(0xFFE2E6F0)

  return OutlinedTextFieldDefaults.colors(
    focusedTextColor = primaryText,
    unfocusedTextColor = primaryText,
    disabledTextColor = primaryText.copy(alpha = 0.62f),
    errorTextColor = primaryText,
    focusedContainerColor = fieldBackground,
    unfocusedContainerColor = fieldBackground,
    disabledContainerColor = disabledBackground,
    cursorColor = BuboBlue,
    errorCursorColor = BuboDanger,
    focusedBorderColor = BuboBlue,
    unfocusedBorderColor = unfocusedBorder,
    disabledBorderColor = border,
    errorBorderColor = BuboDanger,
    focusedLabelColor = BuboBlue,
    unfocusedLabelColor = primaryText,
    disabledLabelColor = mutedText,
    focusedPlaceholderColor = mutedText,
    unfocusedPlaceholderColor = mutedText,
    disabledPlaceholderColor = mutedText.copy(alpha = 0.72f),
  )
}
