/*
 * Returned from a DisposableEffect to undo a lifecycle observer registration when the effect
 * leaves composition or restarts.
 */
package rs.lorrero.app.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * @see [rs.lorrero.app.ui.profile.BuboProfileScreen]
 */
class ProfileOnDisposeRemoveObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Detaches only this observer, so it stops receiving this owner's lifecycle events after
     * disposal.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
