package com.zenveria.kaye.ui

import androidx.compose.runtime.MutableState
import com.zenveria.kaye.Ai
import com.zenveria.kaye.Balance

/** Asks onRemind for a reminder message about the balance, stores it in msg and clears the busy flag. */
internal suspend fun remindOwedBalance(
    onRemind: suspend (Balance) -> Ai.Written,
    b: Balance,
    msg: MutableState<Ai.Written>,
    busy: MutableState<Boolean>,
) {
    // If onRemind throws, msg keeps its old value and busy is never cleared.
    val w = onRemind(b)
    setOwedMessage(msg, w)
    // Cleared only after msg holds the new message.
    setOwedBusy(busy, false)
}

private fun setOwedMessage(msg: MutableState<Ai.Written>, w: Ai.Written) { msg.value = w }
private fun setOwedBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
