/*
 * Turns an animated horizontal offset into a pixel offset for the control buttons.
 */
package com.raldavio.rec

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

class ControlButtonsOffsetLambda(private val animatedOffsetX: State<Float>) : (Density) -> IntOffset {
    /**
     * Density is ignored, and toInt truncates toward zero, so 12.9f gives 12 pixels; y stays 0.
     */
    override operator fun invoke(it: Density): IntOffset = IntOffset(animatedOffsetX.value.toInt(), 0)
}
