/*
 * Drives the Month screen from a saved sample note through writing, reloading and sharing the
 * month record. It also checks that a failed write-up still clears the busy flag.
 */
package com.zenveria.kaye

import androidx.compose.runtime.mutableStateOf
import com.zenveria.kaye.ui.writeMonthRecord
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MonthTest : AppHost() {
    @Test fun totalsAndTheRecordWrittenSavedAndShownAgain() {
        guest()
        click("Note")
        click("EN · market day")
        click("Read it")
        click("Save 4 line(s)")
        click("Month")
        // Sales are 750 + 600 = 1,350, costs 400, profit 950 and 500 on credit, all from the
        // English sample note.
        shows("1,350 G"); shows("400 G"); shows("950 G"); shows("500 G")
        shows("bags of rice")
        click("Write the record")
        val record = "sales were 1,350 G and costs 400 G, so profit was 950 G"
        shows(record, true)
        clickIcon("Previous month")
        // The month before holds no record, so the rewrite button is absent.
        lacks("Write it again")
        clickIcon("Next month")
        shows(record, true)
        val month = activity.s.month
        // The current month is the last one, so Next leaves it unchanged.
        clickIcon("Next month")
        assertEquals(month, activity.s.month)
        click("Share")
        assertTrue(shared().contains(record))
    }

    @Test fun aFailedWriteUpClearsBusy() {
        val busy = mutableStateOf(true)
        val rec = mutableStateOf(Ai.Written("", emptyList(), "rules", 0, emptyList()))
        // The writer throws; runCatching swallows what escapes, and the flag must still end false.
        runCatching { runBlocking { writeMonthRecord({ throw IOException("offline") }, Ledger.totals(emptyList()), rec, busy) } }
        assertFalse(busy.value)
    }
}
