/*
 * Carries the outcome of picking an avatar: either a pending avatar or a failure message.
 */
package rs.lorrero.app.ui.profile

import rs.lorrero.app.data.auth.BuboPendingAvatar

internal sealed class AvatarPickResult {
    data class Success(val avatar: BuboPendingAvatar) : AvatarPickResult()

    data class Failure(val message: String) : AvatarPickResult()
}
