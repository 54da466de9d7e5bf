/*
 * Marks a drag as in progress; the touch position passed in is not used.
 */
package com.raldavio.rec

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class DragStartLambda(private val isDragging: MutableState<Boolean>) : (Offset) -> Unit {
    override operator fun invoke(it: Offset) {
        isDragging.value = true
    }
}
