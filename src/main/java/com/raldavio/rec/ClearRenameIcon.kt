/*
 * Draws the trailing clear button of the rename text field. It reads and writes the same
 * renameInputText state that the field edits, so clearing it empties the field on the next
 * recomposition.
 */
package com.raldavio.rec

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * A new instance is built and invoked each time the trailing icon slot recomposes, so it keeps no
 * state of its own.
 */
internal class ClearRenameIcon(
    private val renameInputText: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The clear icon shows only while renameInputText holds non-empty text; its click empties
        // renameInputText.
        if (renameInputText.value.length > 0) {
            Icon(painter = painterResource(R.drawable.ic_clear), contentDescription = "清空内容", modifier = Modifier
                .clickable(onClick = ClearRenameLambda(renameInputText))
                .padding(8.dp)
                .size(20.dp), tint = Color(0xFF8A94A6))
        }
    }
}
