/*
 * Request body for filing a report, serialized by Gson; the free-text note is optional and
 * defaults to null.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboReportRequest(
    @SerializedName("target_type") val targetType: String,
    @SerializedName("target_id") val targetId: Int,
    @SerializedName("reason_code") val reasonCode: String,
    @SerializedName("note") val note: String? = null,
)
