/*
 * Models one thread comment or reply as Gson decodes it, mapping snake_case JSON keys onto
 * camel-case properties through @SerializedName.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin provides a no-argument constructor for Gson, and keys
 * missing from the JSON keep these defaults: 0, false or empty strings. The attachment, the parent
 * reply id and the three absolute URL fields are nullable instead, so their absence stays
 * distinguishable from an empty value.
 */
data class BuboThreadComment(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("parent_reply_id") val parentReplyId: Int? = null,
    @SerializedName("content") val content: String = "",
    @SerializedName("attachment") val attachment: BuboThreadAttachment? = null,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("is_edited") val isEdited: Boolean = false,
    @SerializedName("is_deleted") val isDeleted: Boolean = false,
    @SerializedName("username") val username: String = "",
    @SerializedName("avatar_filename") val avatarFilename: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    @SerializedName("avatar_absolute_url") val avatarAbsoluteUrl: String? = null,
    @SerializedName("profile_url") val profileUrl: String = "",
    @SerializedName("profile_absolute_url") val profileAbsoluteUrl: String? = null,
    @SerializedName("can_manage") val canManage: Boolean = false,
    @SerializedName("can_report") val canReport: Boolean = false,
    @SerializedName("child_reply_count") val childReplyCount: Int = 0,
    @SerializedName("open_url") val openUrl: String = "",
    @SerializedName("open_absolute_url") val openAbsoluteUrl: String? = null
)
