/*
 * Gson model of a created thread; fields absent from the JSON keep 0, an empty string or null.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboCreatedThread(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("title")
    val title: String = "",
    @SerializedName("url")
    val url: String = "",
    @SerializedName("absolute_url")
    val absoluteUrl: String? = null,
)
