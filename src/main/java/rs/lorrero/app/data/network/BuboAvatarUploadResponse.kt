/*
 * Holds the server's reply to an avatar upload, mapped by Gson from the JSON keys given in each
 * SerializedName; every field is nullable, so any missing key leaves it null.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboAvatarUploadResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("filename") val filename: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("avatar_absolute_url") val avatarAbsoluteUrl: String? = null
)
