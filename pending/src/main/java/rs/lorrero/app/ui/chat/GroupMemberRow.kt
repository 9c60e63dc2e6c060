package rs.lorrero.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource

import rs.lorrero.app.R
import rs.lorrero.app.data.network.BuboSearchUser

/**
 * Rows for users already in the group. They are always disabled, never selected and labelled as
 * members.
 */
class GroupMemberRow(
    private val items: List<BuboSearchUser>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        val member = items[index]
        // A no-op action is passed because the row is disabled anyway.
        return SearchUserRow(
            user = member,
            isEnabled = false,
            statusLabel = stringResource(R.string.chat_member, composer, 0),
            isSelected = false,
            onAction = GroupMemberRowAction,
            composer,
            24624,
            8
        )
    }
}
