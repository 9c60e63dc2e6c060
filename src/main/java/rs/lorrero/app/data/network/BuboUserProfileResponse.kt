/*
 * Wraps a single optional public profile under the "profile" key.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboUserProfileResponse(
    @SerializedName("profile") val profile: BuboPublicUserProfile? = null,
)
