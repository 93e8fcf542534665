/*
 * Reads the note text through activity.ai with all customer names, then stores the result and
 * clears the busy flag.
 */
package com.zenveria.kaye

import androidx.compose.runtime.MutableState

suspend fun fetchNoteRead(activity: MainActivity, text: String, lang: String, noteRead: MutableState<Ai.Read?>, noteBusy: MutableState<Boolean>) {
    val result = activity.ai.readNote(text, lang, activity.s.customers.map { it.name })
    noteRead.value = result
    // This line is not reached if readNote throws.
    noteBusy.value = false
}
