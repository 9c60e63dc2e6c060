/*
 * Chooses whether a new chat starts as direct or group.
 */
package rs.lorrero.app.ui.chat

internal enum class NewChatMode {
  Direct,
  Group,
}
