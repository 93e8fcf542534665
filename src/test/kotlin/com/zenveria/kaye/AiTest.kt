/*
 * Runs Ai against a Robolectric context and checks the arithmetic check, kind reconciliation, the
 * rule-based reading of notes when no model answers, and the rule templates for reminders and
 * monthly records.
 */
package com.zenveria.kaye

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val ai = Ai(context)

    @Test fun arithmeticCheckOfLinesAndThePageTotal() {
        // The Soap line gives 6 × 60 = 360 against the 400 it states, while 400 + 500 matches the
        // page total of 900, so exactly one issue is expected.
        val wrongLine = ai.check(listOf(Line("sale", "Soap", 6.0, 60.0, 400.0), Line("sale", "Oil", amount = 500.0)), 900.0)
        assertFalse(wrongLine.ok)
        assertEquals(1, wrongLine.issues.size)
        assertTrue(wrongLine.issues[0].endsWith("= 360, but the line says 400."))
        // Only the sale counts toward the sum here: 100, not 150, so the total mismatch is
        // reported.
        val wrongTotal = ai.check(listOf(Line("sale", "Rice", amount = 100.0), Line("expense", "Bus", amount = 50.0)), 150.0)
        assertEquals(listOf("The lines add up to 100, but the page total says 150."), wrongTotal.issues)
        // When every line is a cost, the costs themselves are summed: 100 + 50 = 150 matches the
        // total.
        val costsOnly = ai.check(listOf(Line("expense", "Bus", amount = 100.0), Line("expense", "Fee", amount = 50.0)), 150.0)
        assertTrue(costsOnly.ok)
        assertEquals(150.0, costsOnly.sum, 0.0)
        assertEquals(listOf("No money lines were found."), ai.check(emptyList(), null).issues)
    }

    @Test fun costsReadAsSalesAreReconciledOnlyWhenAllLinesMatchTheTotal() {
        // reconcileKinds is private, so it is reached by reflection with its List and Double
        // parameter types.
        val reconcile = Ai::class.java.getDeclaredMethod("reconcileKinds", List::class.java, java.lang.Double::class.java)
            .apply { isAccessible = true }
        // Sales alone give 1300, while all three lines give 1900, equal to the total, so the cost
        // line is expected to be turned into a sale in place.
        val misread = listOf(Line("sale", "Diri", amount = 1000.0), Line("expense", "Pwa", amount = 600.0), Line("sale", "Savon", amount = 300.0))
        assertTrue((reconcile.invoke(ai, misread, 1900.0) as String).startsWith("1 line(s) were read as costs"))
        assertEquals(listOf("sale", "sale", "sale"), misread.map { it.kind })
        // Here the sale alone equals the total of 1000, so nothing is changed and null is
        // returned.
        val right = listOf(Line("sale", "Diri", amount = 1000.0), Line("expense", "Stock", amount = 600.0))
        assertNull(reconcile.invoke(ai, right, 1000.0))
        assertEquals("expense", right[1].kind)
    }

    @Test fun noteFallsBackToTheRulesOfflineAndWhenTheCloudFails() = runBlocking {
        // With no connection and no model, the rules read both the sale and the debt from the
        // note.
        val offline = ai.readNote("Sold beans 600. Marie owes 500", "en", emptyList())
        assertEquals("rules", offline.source)
        assertEquals(2, offline.lines.size)
        assertTrue(offline.trace.any { it.startsWith("Offline and no on-device model") })
        goOnline(context)
        // After goOnline the test expects two replacements of names or phone numbers before
        // sending, then an unanswered cloud call that leaves the rules result.
        val cloud = ai.readNote("Sold beans 600. Marie owes 500, 3456-7890", "en", listOf("Jean"))
        assertEquals("rules", cloud.source)
        assertTrue(cloud.trace.any { it.startsWith("Before sending, 2 name(s) and phone number(s) were replaced") })
        assertTrue(cloud.trace.last().startsWith("The AI did not answer (No Gemini service is reachable"))
    }

    @Test fun reminderAndRecordTemplates() = runBlocking {
        // The HTG amount is expected to be written as "1,500 G" in the reminder.
        val reminder = ai.writeReminder("Marie", 1500.0, "HTG", "en")
        assertEquals("Hello Marie, a friendly reminder: 1,500 G is still open. Whenever you can. Thank you!", reminder.text)
        assertEquals("rules", reminder.source)
        // Positional Totals values: month, currency, sales 900, costs 300, profit 600, owed 50,
        // then the remaining counts and lists; the record text is checked against these.
        val t = Totals("2026-12", "USD", 900.0, 300.0, 600.0, 50.0, 1, listOf(900.0), listOf("Rice" to 900.0), 4, 6, emptyMap())
        val record = ai.writeRecord(t, "en")
        assertEquals("2026-12, sales were $900 and costs $300, so profit was $600. Sales were recorded on 4 day(s). " +
            "Customers still owe $50.", record.text)
        assertEquals("rules", record.source)
    }
}
