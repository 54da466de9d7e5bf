package com.raldavio.rec

// 始终返回 false 的判断回调
internal object NfcDisabledPredicate : Function0<Boolean> {
    /**
     * Always-false predicate used when the NFC callback is cleared on dispose.
     */
    override fun invoke() = false
}
