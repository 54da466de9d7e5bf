/*
 * Ends a drag by calling stop only if the handle reached the end, then always resets it to zero.
 */
package com.raldavio.rec

import androidx.compose.runtime.MutableState

class DragEndLambda(private val dragRangePx: Float, private val onStopClick: () -> Unit, private val isDragging: MutableState<Boolean>, private val offsetX: MutableState<Float>) : () -> Unit {
    override operator fun invoke() {
        isDragging.value = false
        // 带 0.5px 容差判断是否已拖到末端
        if (offsetX.value >= dragRangePx - 0.5f) {
            // With a range of 200, an offset of 199.5 or more counts as the end.
            onStopClick()
        }
        // The reset must come after the check, since the check reads the final offset.
        offsetX.value = 0f
    }
}
