/*
 * Gson body carrying one string under the JSON key username.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboPrivateChatRequest(
    @SerializedName("username") val username: String,
)
