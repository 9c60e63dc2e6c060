package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Gson body sending username, email and password as three JSON string keys.
 */
data class BuboRegisterRequest(
    @SerializedName("username") val username: String,
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
)
