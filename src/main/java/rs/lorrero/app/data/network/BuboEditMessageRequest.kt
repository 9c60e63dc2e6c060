/*
 * Gson body carrying edited message text under the JSON key message.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboEditMessageRequest(
    @SerializedName("message") val message: String,
)
