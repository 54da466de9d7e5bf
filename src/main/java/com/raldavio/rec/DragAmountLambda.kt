/*
 * Adds each drag step's horizontal movement to the shared offset. With a range of 200, an offset
 * of 190 plus a 30px step clamps to 200.
 */
package com.raldavio.rec

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.ranges.coerceIn

class DragAmountLambda(private val dragRangePx: Float, private val offsetX: MutableState<Float>) : (PointerInputChange, Offset) -> Unit {
    override operator fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consuming the change keeps other pointer handlers from also acting on this movement.
        change.consume()
        // 累加水平拖动距离，并限制在 0 到拖动范围之间
        offsetX.value = (offsetX.value + dragAmount.x).coerceIn(0f, dragRangePx)
    }
}
