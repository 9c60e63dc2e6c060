/*
 * Pairs a token with a password, both required, and serializes them under the same JSON keys.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboPasswordResetCompleteRequest(
    @SerializedName("token") val token: String,
    @SerializedName("password") val password: String
)
