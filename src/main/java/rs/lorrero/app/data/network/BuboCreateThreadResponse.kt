/*
 * Gson reply to thread creation; status and thread are null when absent.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboCreateThreadResponse(
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("thread")
    val thread: BuboCreatedThread? = null,
)
