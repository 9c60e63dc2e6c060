/*
 * Carries one list name for a request body; Gson writes it under the JSON key "name".
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboShoppingListNameRequest(
    @SerializedName("name") val name: String,
)
