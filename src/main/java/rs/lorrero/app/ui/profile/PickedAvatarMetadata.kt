/*
 * Holds a picked avatar's optional display name and byte size, both defaulting to null.
 */
package rs.lorrero.app.ui.profile

internal data class PickedAvatarMetadata(
    val displayName: String? = null,
    val sizeBytes: Long? = null,
)
