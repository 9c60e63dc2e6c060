/*
 * Gson model of one user in a search reply, with avatar and profile locations.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so missing keys stay 0 or empty, and both absolute URLs stay
 * null.
 */
data class BuboSearchUser(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("username")
    val username: String = "",
    @SerializedName("avatar_filename")
    val avatarFilename: String = "",
    @SerializedName("avatar_url")
    val avatarUrl: String = "",
    @SerializedName("avatar_absolute_url")
    val avatarAbsoluteUrl: String? = null,
    @SerializedName("url")
    val url: String = "",
    @SerializedName("absolute_url")
    val absoluteUrl: String? = null
)
