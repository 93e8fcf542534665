/*
 * Covers the note screen: reading a sample note with the offline rules, falling back to those
 * rules online when no Gemini service answers, and filling the note from speech recognition.
 */
package com.zenveria.kaye

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NoteTest : AppHost() {
    @Test fun sampleNoteReadOfflineBySavedRules() {
        guest()
        click("Note")
        click("EN · market day")
        click("Read it")
        shows("4 line(s) found")
        shows("Offline rules", true)
        shows("the offline rules answer", true)
        click("Save 4 line(s)")
        shows("Sale: bags of rice")
        shows("Credit: Credit · Marie")
        shows("1,350 G")
    }

    @Test fun onlineNoteFallsBackToRulesWithTheReason() {
        guest()
        // A validated network makes the app try the cloud first; when that fails, the reason is
        // shown beside the rules result.
        goOnline()
        click("Note")
        click("HT · jounen mache")
        click("Read it")
        shows("were replaced on this phone", true)
        shows("No Gemini service is reachable", true)
        shows("Offline rules", true)
    }

    @Test fun dictationFillsTheNote() {
        guest()
        click("Note")
        click("Dictate")
        val asked = shadowOf(activity).nextStartedActivityForResult
        // Plays back the recognizer's reply: one result string under EXTRA_RESULTS, whose text the
        // note should then show.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Sold beans 600")))
        settle()
        shows("Sold beans 600")
    }
}
