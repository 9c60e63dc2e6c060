/*
 * Gson model of a shopping list tied to a conversation, with its creator and its items.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Timestamps stay raw strings, and missing keys fall back to 0, empty text or an empty item list.
 */
data class BuboShoppingList(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("conversation_id")
    val conversationId: Int = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("created_by_user_id")
    val createdByUserId: Int = 0,
    @SerializedName("created_by_username")
    val createdByUsername: String = "",
    @SerializedName("created_at")
    val createdAt: String = "",
    @SerializedName("updated_at")
    val updatedAt: String = "",
    @SerializedName("items")
    val items: List<BuboShoppingListItem> = emptyList()
)
