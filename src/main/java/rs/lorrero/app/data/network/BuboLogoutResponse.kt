/*
 * Gson fills a logout reply's status and message, each nullable and null by default.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboLogoutResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("message") val message: String? = null,
)
