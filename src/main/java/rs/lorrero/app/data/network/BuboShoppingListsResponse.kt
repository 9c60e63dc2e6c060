/*
 * Gson model of a reply holding a status and shopping lists, empty when the key is absent.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboShoppingListsResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("shopping_lists") val shoppingLists: List<BuboShoppingList> = emptyList(),
)
