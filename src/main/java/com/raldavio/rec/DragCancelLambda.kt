/*
 * On an interrupted drag, clears the dragging flag and snaps the offset back to zero without
 * calling stop.
 */
package com.raldavio.rec

import androidx.compose.runtime.MutableState

class DragCancelLambda(private val isDragging: MutableState<Boolean>, private val offsetX: MutableState<Float>) : () -> Unit {
    override operator fun invoke() {
        isDragging.value = false
        offsetX.value = 0f
    }
}
