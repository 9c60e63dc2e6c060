/*
 * Lists the four modes an Unauthenticated state can be in.
 */
package rs.lorrero.app.data.auth

enum class BuboAuthMode {
    SignIn,
    Register,
    ResetPassword,
    ResetPasswordComplete,
}
