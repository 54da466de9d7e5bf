/*
 * Predicate that reads nfcTriggerEnabled on each call, so it always returns the current setting.
 */
package com.raldavio.rec

import androidx.compose.runtime.MutableState

internal class NfcTriggerEnabledPredicate(
    private val nfcTriggerEnabled: MutableState<Boolean>,
) : Function0<Boolean> {
    override fun invoke(): Boolean = nfcTriggerEnabled.value
}
