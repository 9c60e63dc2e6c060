/*
 * Holds a decoded thread-list reply: thread items plus status, availability, scope and error
 * details.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep these defaults, e.g. scope stays "all".
 */
data class BuboThreadsResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("threads") val threads: List<BuboThreadListItem> = emptyList(),
    @SerializedName("available") val available: Boolean = true,
    @SerializedName("scope") val scope: String = "all",
    @SerializedName("error") val error: String? = null,
    @SerializedName("setup_hint") val setupHint: String? = null,
)
