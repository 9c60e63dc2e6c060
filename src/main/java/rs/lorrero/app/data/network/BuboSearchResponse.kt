/*
 * Gson model of a user search reply, with each JSON key mapped by its annotation.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep their defaults, so query is empty and users is an empty list.
 */
data class BuboSearchResponse(
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("query")
    val query: String = "",
    @SerializedName("users")
    val users: List<BuboSearchUser> = emptyList()
)
