/*
 * Gives a DisposableEffect a result whose dispose step does nothing, for effects that need no
 * cleanup.
 */
package rs.lorrero.app.ui.profile

import androidx.compose.runtime.DisposableEffectResult

/**
 * @see [rs.lorrero.app.ui.profile.BuboProfileScreen]
 */
class ProfileOnDisposeNothing : DisposableEffectResult {
    override fun dispose() {}
}
