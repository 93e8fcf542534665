/*
 * Checks the pure bookkeeping in Ledger without Android: month totals and their prompt JSON,
 * per-customer balances, and money and month formatting. Every test builds its entries with e and
 * compares them against numbers worked out by hand from those entries.
 */
package com.zenveria.kaye

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LedgerTest {
    /**
     * The id is built from kind, date and amount, so two fixtures alike in all three would share
     * an id. The ai source defaults to manual, which is the value a hand-typed line is counted
     * under in sources.
     */
    private fun e(kind: String, date: String, amount: Double, item: String? = null, ai: String = "manual", customer: String? = null) =
        Entry("$kind$date$amount", kind, item, null, null, amount, customer, date, "text", ai)

    private val month = listOf(
        e("sale", "2026-12-01", 100.0, "rice", "on_device"),
        e("sale", "2026-12-08", 50.0, "Rice", "in_cloud"),
        e("sale", "2026-12-31", 30.0, "beans", "rules"),
        e("expense", "2026-12-02", 40.0, "charcoal"),
        e("credit", "2026-12-03", 500.0, customer = "c1"),
    )

    @Test fun totalsSumWeeksItemsDaysAndSources() {
        val t = Ledger.totals(month, "2026-12", "HTG", 500.0, 1)
        assertEquals(180.0, t.sales, 0.0)
        assertEquals(40.0, t.expenses, 0.0)
        assertEquals(140.0, t.profit, 0.0)
        // Days 1, 8 and 31 land in weeks 0, 1 and 4, which is where seven-day buckets counted from
        // the first would put them.
        assertEquals(listOf(100.0, 50.0, 0.0, 0.0, 30.0), t.byWeek)
        assertEquals(listOf("Rice" to 150.0, "beans" to 30.0), t.topItems)
        // Only the three sale days count; the expense day and the credit day are not included.
        assertEquals(3, t.daysRecorded)
        assertEquals(5, t.entries)
        assertEquals(mapOf("on_device" to 1, "in_cloud" to 1, "rules" to 1, "manual" to 2), t.sources)
        // The on-device entry makes 50 here. With nothing but a manual expense, the share is null
        // rather than 0.
        assertEquals(50, t.onDeviceShare)
        assertNull(Ledger.totals(listOf(month[3])).onDeviceShare)
    }

    @Test fun promptJsonCarriesTheTotalsOnly() {
        val json = Ledger.totals(month + e("sale", "2026-12-09", 5.0, "5\" nails"), "2026-12", "HTG", 500.0, 1).toPromptJson()
        val obj = org.json.JSONObject(json)
        assertEquals(185.0, obj.getDouble("sales"), 0.0)
        assertEquals(1, obj.getInt("customers_owing"))
        // The quote in the item name is gone from the JSON, and at 5 the item ranks third, after
        // 150 and 30.
        assertEquals("5 nails", obj.getJSONArray("top_items").getJSONObject(2).getString("item"))
        assertEquals(6, obj.getInt("entries"))
    }

    @Test fun balancesPerCustomerWithTheDeletedAndTheSettled() {
        val credit = listOf(
            e("credit", "2026-12-01", 500.0, customer = "c1"),
            e("payment", "2026-12-05", 200.0, customer = "c1"),
            e("credit", "2026-12-02", 100.0, customer = "c2"),
            e("credit", "2026-11-20", 50.0, customer = "gone"),
            e("credit", "2026-11-21", 70.0),
        )
        val customers = listOf(Customer("c1", "Marie"), Customer("c2", "Jean"), Customer("c4", "Rose"))
        // The payment brings the first customer to 500 - 200 = 300, with the payment's date as the
        // latest. An id with no matching customer shows as (deleted), a credit with no customer is
        // left out, and a customer with no entries gets 0 and an empty date.
        assertEquals(listOf(
            Balance("c1", "Marie", 300.0, "2026-12-05"),
            Balance("c2", "Jean", 100.0, "2026-12-02"),
            Balance("gone", "(deleted)", 50.0, "2026-11-20"),
            Balance("c4", "Rose", 0.0, ""),
        ), Ledger.balances(credit, customers))
    }

    @Test fun moneyAndMonthRange() {
        assertEquals("1,500 G", Ledger.money(1500.0, "HTG"))
        assertEquals("$12.5", Ledger.money(12.5, "USD"))
        assertEquals("1,234.56 EUR", Ledger.money(1234.56, "EUR"))
        assertEquals("2026-02-01" to "2026-02-28", Ledger.range("2026-02"))
        assertTrue(Ledger.month().matches(Regex("""\d{4}-\d{2}""")))
    }
}
