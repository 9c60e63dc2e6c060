/*
 * Media viewer state; currentItem is null when selectedIndex falls outside mediaItems, as with an
 * empty list.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboSharedMediaItem

internal data class BuboMediaViewerState(
  val mediaItems: List<BuboSharedMediaItem>,
  val selectedIndex: Int,
) {
  val currentItem: BuboSharedMediaItem?
    get() = mediaItems.getOrNull(selectedIndex)

  val hasPrevious: Boolean
    get() = selectedIndex > 0

  val hasNext: Boolean
    get() = selectedIndex < mediaItems.lastIndex
}
