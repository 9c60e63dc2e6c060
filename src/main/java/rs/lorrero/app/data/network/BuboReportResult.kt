/*
 * Gson-parsed report outcome; every field has a default, so missing keys leave it null or, for
 * duplicate, false.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboReportResult(
    @SerializedName("status") val status: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("duplicate") val duplicate: Boolean = false,
    @SerializedName("report_id") val reportId: Int? = null,
)
