/*
 * Holds one shopping list entry as Gson reads it from JSON, with each property bound to its
 * snake_case key.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Kotlin also emits a no-argument constructor; keys missing from
 * the JSON keep these defaults, with only the purchaser id left null.
 */
data class BuboShoppingListItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("shopping_list_id") val shoppingListId: Int = 0,
    @SerializedName("text") val text: String = "",
    @SerializedName("created_by_user_id") val createdByUserId: Int = 0,
    @SerializedName("created_by_username") val createdByUsername: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("is_purchased") val isPurchased: Boolean = false,
    @SerializedName("purchased_at") val purchasedAt: String = "",
    @SerializedName("purchased_by_user_id") val purchasedByUserId: Int? = null,
    @SerializedName("purchased_by_username") val purchasedByUsername: String = "",
)
