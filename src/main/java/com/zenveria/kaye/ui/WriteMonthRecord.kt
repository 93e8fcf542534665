package com.zenveria.kaye.ui

import androidx.compose.runtime.MutableState
import com.zenveria.kaye.Ai
import com.zenveria.kaye.Totals

/** Asks onWrite for the month's write-up, stores it in rec and clears the busy flag. */
internal suspend fun writeMonthRecord(
    onWrite: suspend (Totals) -> Ai.Written,
    t: Totals,
    rec: MutableState<Ai.Written>,
    busy: MutableState<Boolean>,
) {
    // If onWrite throws, rec keeps its old value; busy is cleared all the same.
    try {
        val w = onWrite(t)
        setMonthRecord(rec, w)
    } finally {
        // Cleared only after rec holds the new write-up, or once onWrite has failed.
        setMonthBusy(busy, false)
    }
}

private fun setMonthRecord(rec: MutableState<Ai.Written>, w: Ai.Written) { rec.value = w }
private fun setMonthBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
