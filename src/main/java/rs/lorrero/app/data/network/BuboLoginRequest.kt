/*
 * Gson body sending username and password as two JSON string keys.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboLoginRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
)
