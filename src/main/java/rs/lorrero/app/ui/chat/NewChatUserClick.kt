/*
 * Click handler for one user in the new-chat search. In group mode it adds the user to the
 * selected list. In any other mode it opens that user by username.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.runtime.MutableState
import rs.lorrero.app.data.network.BuboSearchUser

internal class NewChatUserClick(
    private val user: BuboSearchUser,
    private val onOpenUser: (String) -> Unit,
    private val mode: MutableState<NewChatMode>,
    private val selectedGroupUsers: MutableState<List<BuboSearchUser>>
) : () -> Unit {
    override fun invoke() {
        if (mode.value == NewChatMode.Group) {
            // Already selected users are not added twice
            if (selectedGroupUsers.value.any { it.id == user.id }) return
            // A new list is assigned rather than the old one changed, so readers of the state see
            // the update.
            selectedGroupUsers.value = selectedGroupUsers.value + user
        } else {
            onOpenUser(user.username)
        }
    }
}
