/*
 * Connects horizontal drag detection to four handlers that share isDragging and offsetX. Start
 * sets the flag, and each move shifts offsetX within 0..dragRangePx. End or cancel clears the flag
 * and resets the offset, and end calls onStopClick only if the handle reached the far end.
 */
package com.raldavio.rec

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.controlDragGestures(isDragging: MutableState<Boolean>, dragRangePx: Float, onStopClick: () -> Unit, offsetX: MutableState<Float>) = detectDragGestures(
    onDragStart = DragStartLambda(isDragging),
    onDragEnd = DragEndLambda(dragRangePx, onStopClick, isDragging, offsetX),
    onDragCancel = DragCancelLambda(isDragging, offsetX),
    onDrag = DragAmountLambda(dragRangePx, offsetX)
)
