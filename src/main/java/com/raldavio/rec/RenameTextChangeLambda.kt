/*
 * Copies each edit of the rename field into the shared input state.
 */
package com.raldavio.rec

import androidx.compose.runtime.MutableState

class RenameTextChangeLambda(private val renameInputText: MutableState<String>) : (String) -> Unit {
    override operator fun invoke(it: String) {
        renameInputText.value = it
    }
}
