/*
 * Turns one search user into a click callback that adds that user to a shared selection list.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.runtime.MutableState

import rs.lorrero.app.data.network.BuboSearchUser

internal class AddSelectedUserAction(
    private val user: BuboSearchUser,
    private val selectedUsers: MutableState<List<BuboSearchUser>>
) : () -> Unit {
    override fun invoke() {
        // Nothing checks for duplicates, so invoking this twice adds the same user twice.
        selectedUsers.value = selectedUsers.value.plus(user)
    }
}
