/*
 * Empties the shared rename input text so the field starts blank.
 */
package com.raldavio.rec

import androidx.compose.runtime.MutableState

class ClearRenameLambda(private val renameInputText: MutableState<String>) : () -> Unit {
    override operator fun invoke() {
        renameInputText.value = ""
    }
}
