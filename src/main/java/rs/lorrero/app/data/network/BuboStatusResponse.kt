/*
 * Gson model for replies carrying only a status, null when absent.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboStatusResponse(
    @SerializedName("status") val status: String? = null,
)
