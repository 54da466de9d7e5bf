/*
 * Disposal result with no cleanup work, for effects that have nothing to release.
 */
package com.raldavio.rec

import androidx.compose.runtime.DisposableEffectResult

// 空的释放回调
internal class EmptyDisposeResult : DisposableEffectResult {
    override fun dispose() {
    }
}
