/*
 * Turns horizontal drags on a message into a swipe-to-reply gesture. The offset builds up in
 * shared state that the caller can read to draw the shifted bubble. It is clamped to one direction
 * and to a maximum distance. It goes back to zero whenever the drag ends or is cancelled.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class ReplySwipeHandler(
    private val replyThresholdPx: Float,
    private val onSwipeReply: (() -> Unit)?,
    private val replySwipeOffset: MutableState<Float>,
    private val isOwnMessage: Boolean,
    private val maxSwipeOffsetPx: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
                onDragEnd = {
                    if (abs(replySwipeOffset.value) >= replyThresholdPx) {
                        // With a null callback, the bubble still moves but never replies.
                        onSwipeReply?.invoke()
                    }
                    replySwipeOffset.value = 0f
                },
                onDragCancel = { replySwipeOffset.value = 0f },
                onHorizontalDrag = { change, dragAmount ->
                    val raw = replySwipeOffset.value + dragAmount
                    // Own messages can only be swiped left, others only right
                    val newOffset = if (isOwnMessage) {
                        // With a maximum of 100, an own message at -90 dragged by -30 stops at
                        // -100. Dragging right from 0 stays at 0.
                        raw.coerceIn(-maxSwipeOffsetPx, 0f)
                    } else {
                        raw.coerceIn(0f, maxSwipeOffsetPx)
                    }
                    if (newOffset != replySwipeOffset.value) {
                        change.consume()
                        replySwipeOffset.value = newOffset
                    }
                }
            )
    }
}
