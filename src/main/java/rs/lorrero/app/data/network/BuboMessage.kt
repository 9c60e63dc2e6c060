/*
 * Gson maps one message record from JSON, with each field keyed to its snake_case name. Every
 * parameter has a default, so any key missing from the payload leaves an empty string, zero, false
 * or null.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Some values arrive in pairs: timestampMs sits beside the text timestamp, and nullable absolute
 * URLs sit beside the non-null avatar and profile URLs. Reactions arrive as a single string.
 */
data class BuboMessage(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("username") val username: String = "",
    @SerializedName("message") val message: String = "",
    @SerializedName("timestamp") val timestamp: String = "",
    @SerializedName("timestamp_ms") val timestampMs: Long? = null,
    @SerializedName("avatar_filename") val avatarFilename: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    @SerializedName("avatar_absolute_url") val avatarAbsoluteUrl: String? = null,
    @SerializedName("profile_url") val profileUrl: String = "",
    @SerializedName("profile_absolute_url") val profileAbsoluteUrl: String? = null,
    @SerializedName("reactions") val reactions: String = "",
    @SerializedName("deleted") val deleted: Boolean = false,
    @SerializedName("edited") val edited: Boolean = false,
    @SerializedName("reply_to") val replyTo: BuboMessageReply? = null,
    @SerializedName("attachment") val attachment: BuboMessageAttachment? = null,
    @SerializedName("can_report") val canReport: Boolean = false,
    @SerializedName("receipt_status") val receiptStatus: String? = null,
)
