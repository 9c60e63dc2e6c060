/*
 * Draws one row per lazy list index for users that can be added to a group. Each row carries an
 * add label and, when tapped, adds its user to the shared selection list.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import rs.lorrero.app.R
import rs.lorrero.app.data.network.BuboSearchUser

class GroupMemberAddRow(
    private val items: List<BuboSearchUser>,
    private val isBusy: Boolean,
    private val selectedUsers: MutableState<List<BuboSearchUser>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this lookup throws.
        val user = items[index]
        // Rows are disabled while isBusy is true and always show as unselected, even for users
        // already in selectedUsers.
        return SearchUserRow(
            user = user,
            isEnabled = !isBusy,
            statusLabel = stringResource(R.string.common_add),
            isSelected = false,
            onAction = AddSelectedUserAction(user, selectedUsers)
        )
    }
}
