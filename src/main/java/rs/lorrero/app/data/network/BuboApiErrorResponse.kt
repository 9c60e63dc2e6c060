/*
 * Gson model of a server error body; all three fields are nullable and default to null.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboApiErrorResponse(
    @SerializedName("error") val error: String? = null,
    @SerializedName("error_code") val errorCode: String? = null,
    @SerializedName("retry_after_seconds") val retryAfterSeconds: Int? = null
)
