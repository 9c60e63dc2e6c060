/*
 * Turns taps on the zoomable image into changes to the shared scale and offset states or into a
 * call to the dismiss callback.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Double tap toggles zoom; a single tap dismisses only while not zoomed.
internal class ZoomTapHandler(
    private val isZoomed: Boolean,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
    private val onDismiss: () -> Unit
) : PointerInputEventHandler {
    /**
     * isZoomed is fixed when this handler is built, so taps follow the zoom state at that moment,
     * not later changes to scale.
     */
    override suspend fun PointerInputScope.invoke() {
        return detectTapGestures(
            onDoubleTap = {
                if (isZoomed) {
                    imageAttachmentPreviewDialogResetZoom(scale, offset)
                } else {
                    // A double tap while not zoomed sets the scale to 2.25.
                    imageAttachmentPreviewDialogUpdateScale(scale, offset, 2.25f)
                }
            },
            onTap = {
                if (!isZoomed) {
                    onDismiss()
                }
            }
        )
    }
}
