/*
 * No-argument callback that does nothing; GroupMemberRow passes it as the action of its member
 * rows.
 */
package rs.lorrero.app.ui.chat

internal object GroupMemberRowAction : () -> Unit {
    override fun invoke() = Unit
}
