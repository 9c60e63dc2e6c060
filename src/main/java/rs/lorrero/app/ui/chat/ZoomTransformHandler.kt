/*
 * Applies pinch and pan gestures to the shared scale and offset states. Zoom stays between 1x and
 * 4x, and the offset returns to zero once the image is back at about normal size.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomTransformHandler(
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only zoom and pan change state here; the centroid and rotation from each gesture event
        // are ignored.
        return detectTransformGestures { centroid, pan, zoom, rotation ->
            val newScale = (scale.value * zoom).coerceIn(1f, 4f)
            // The zoom factor multiplies the current scale before clamping: 1.5 × 3.5 = 5.25,
            // which is stored as 4, and 1.2 × 0.5 = 0.6, which is stored as 1.
            scale.value = newScale
            // Panning only applies while zoomed in; back at 1x the image is re-centred.
            offset.value =
                if (newScale > 1.01f) {
                    // Each pan is added to the previous offset with no bound on how far the image
                    // can move.
                    offset.value.plus(pan)
                } else {
                    Offset.Zero
                }
        }
    }
}
