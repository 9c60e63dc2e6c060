/*
 * Request body carrying an item's new text and purchased flag, serialized by Gson.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboShoppingListItemUpdateRequest(
    @SerializedName("text") val text: String,
    @SerializedName("is_purchased") val isPurchased: Boolean,
)
