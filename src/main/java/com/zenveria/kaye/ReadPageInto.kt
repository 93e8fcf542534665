package com.zenveria.kaye

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/** Reads the page, asking for consent through [askConsent], and stores the result. */
internal suspend fun MainActivity.readPageInto(bmp: Bitmap, pageRead: MutableState<Ai.Read?>, reading: MutableState<Boolean>) {
    val read = ai.readPage(bmp) { note -> askConsent(note) }
    // Stored before reading turns false, so the idle state already shows the result.
    pageRead.value = read
    reading.value = false
}
