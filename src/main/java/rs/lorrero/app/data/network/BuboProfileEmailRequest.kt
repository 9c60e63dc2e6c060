/*
 * Gson body carrying one string under the JSON key email.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboProfileEmailRequest(
    @SerializedName("email") val email: String,
)
