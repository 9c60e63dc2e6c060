/*
 * Carries one user's account record from JSON: identity, avatar and profile links in relative and
 * nullable absolute forms, email state, and restriction, suspension and moderator flags.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so keys missing from a reply yield 0, empty strings, null or false;
 * email may be null while hasEmail is its own separate flag.
 */
data class BuboUser(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("username") val username: String = "",
    @SerializedName("avatar_filename") val avatarFilename: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    @SerializedName("avatar_absolute_url") val avatarAbsoluteUrl: String? = null,
    @SerializedName("profile_url") val profileUrl: String = "",
    @SerializedName("profile_absolute_url") val profileAbsoluteUrl: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("has_email") val hasEmail: Boolean = false,
    @SerializedName("is_email_verified") val isEmailVerified: Boolean = false,
    @SerializedName("email_verification_required") val emailVerificationRequired: Boolean = false,
    @SerializedName("is_restricted") val isRestricted: Boolean = false,
    @SerializedName("is_suspended") val isSuspended: Boolean = false,
    @SerializedName("is_moderator") val isModerator: Boolean = false,
)
