/*
 * Gson fills a profile reply's status and nested user object, both nullable.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboMeResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("user") val user: BuboUser? = null,
)
