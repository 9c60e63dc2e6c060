/*
 * Draws existing group members as read-only search user rows, one per lazy list index, each
 * labelled as a member.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import rs.lorrero.app.R
import rs.lorrero.app.data.network.BuboSearchUser

class GroupMemberRow(
    private val items: List<BuboSearchUser>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val member = items[index]
        // The row is always disabled and unselected, and its action does nothing, so tapping a
        // member changes no state.
        return SearchUserRow(
            user = member,
            isEnabled = false,
            statusLabel = stringResource(R.string.chat_member),
            isSelected = false,
            onAction = GroupMemberRowAction
        )
    }
}
