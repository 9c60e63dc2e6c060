/*
 * A single nullable message that stays null when the key is absent.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboPasswordResetResponse(
    @SerializedName("message") val message: String? = null,
)
