/*
 * Compact message summary parsed from JSON; missing keys default to 0, empty text or false.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboMessageReply(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("username") val username: String = "",
    @SerializedName("message") val message: String = "",
    @SerializedName("deleted") val deleted: Boolean = false
)
