/*
 * Both fields default to null, so an absent key leaves null.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboPasswordResetCompleteResponse(
    @SerializedName("message") val message: String? = null,
    @SerializedName("username") val username: String? = null,
)
