/*
 * Gson body carrying a new item's text under the JSON key text.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboShoppingListItemCreateRequest(
    @SerializedName("text") val text: String,
)
