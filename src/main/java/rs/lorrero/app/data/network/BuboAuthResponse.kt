/*
 * Gson model shared by the login, registration and profile-update replies. Every parameter has a
 * default, so missing keys leave the fields null and verificationEmailSent false.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboAuthResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("user") val user: BuboUser? = null,
    @SerializedName("redirect_url") val redirectUrl: String? = null,
    @SerializedName("verification_email_sent") val verificationEmailSent: Boolean = false
)
