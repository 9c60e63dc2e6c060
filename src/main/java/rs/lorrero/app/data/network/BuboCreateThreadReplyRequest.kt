/*
 * Gson body carrying a single string under the JSON key content.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboCreateThreadReplyRequest(
    @SerializedName("content") val content: String,
)
