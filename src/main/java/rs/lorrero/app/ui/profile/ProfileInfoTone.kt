/*
 * Names three display tones for profile info: neutral, success and danger.
 */
package rs.lorrero.app.ui.profile

internal enum class ProfileInfoTone {
    Neutral,
    Success,
    Danger,
}
