/*
 * Turns entry lists into monthly totals and per-customer credit balances, and formats amounts for
 * display. totals and balances only read the lists passed in; month() yields the yyyy-MM string
 * that range() expects.
 */
package com.zenveria.kaye

import java.text.NumberFormat
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

// Rounds to two decimal places.
fun roundCents(n: Double) = (n * 100).roundToInt() / 100.0

object Ledger {
    fun today(): String = LocalDate.now().toString()

    fun month(): String {
        val now = YearMonth.now()
        return "$now"
    }

    /**
     * Returns the month's first and last ISO dates, so a leap-year February ends on day 29. A
     * malformed string throws DateTimeParseException.
     */
    fun range(month: String): Pair<String, String> {
        val ym = YearMonth.parse(month)
        return Pair(ym.atDay(1).toString(), ym.atEndOfMonth().toString())
    }

    /**
     * Only sale and expense kinds change the sums, but every entry counts toward entries and
     * sources. month, currency and owing pass through unchanged, and owed is only rounded.
     */
    fun totals(entries: List<Entry>,
               month: String = "",
               currency: String = "HTG",
               owed: Double = 0.0,
               owing: Int = 0): Totals {
        val weeks = DoubleArray(5)
        val items = LinkedHashMap<String, Pair<String, Double>>()
        val days = LinkedHashSet<String>()
        // The four known sources start at zero so they appear even when unused; an unknown ai
        // value gets its own key.
        val aiCounts = mutableMapOf("on_device" to 0, "in_cloud" to 0, "rules" to 0, "manual" to 0)
        var revenue = 0.0
        var expenses = 0.0

        for (e in entries) {
            aiCounts[e.ai] = (aiCounts[e.ai] ?: 0) + 1
            when (e.kind) {
                "sale" -> {
                    revenue += e.amount
                    days.add(e.date)
                    // Day of month from the date's last two digits, bucketed into five weeks.
                    val day = (e.date.takeLast(2).toIntOrNull() ?: 1) - 1
                    // Day 15 gives 14/7 = 2, the third week. Days 29 to 31 give 4 and stay in the
                    // last bucket, and an unparsable day falls into the first.
                    weeks[min(4, day / 7)] += e.amount
                    // Items group case-insensitively and take the spelling of their latest sale.
                    // Insertion order is kept, so ties keep first-seen order under the stable
                    // sort.
                    val key = (e.item ?: "Item").lowercase()
                    val prev = items[key]
                    items[key] = Pair(e.item ?: "Item", (prev?.second ?: 0.0) + e.amount)
                }
                "expense" -> expenses += e.amount
            }
        }

        return Totals(
            month = month,
            currency = currency,
            sales = roundCents(revenue),
            expenses = roundCents(expenses),
            profit = roundCents(revenue - expenses),
            owed = roundCents(owed),
            customersOwing = owing,
            byWeek = weeks.map { roundCents(it) },
            topItems = items.values.sortedByDescending { it.second }.take(5),
            daysRecorded = days.size,
            entries = entries.size,
            sources = aiCounts
        )
    }

    /**
     * A credit entry raises a customer's balance and any other kind lowers it. Entries without a
     * customerId are skipped.
     */
    fun balances(credit: List<Entry>, customers: List<Customer>): List<Balance> {
        val owed = LinkedHashMap<String, Double>()
        val last = LinkedHashMap<String, String>()
        for (e in credit) {
            val id = e.customerId ?: continue
            owed[id] = (owed[id] ?: 0.0) + (if (e.kind == "credit") e.amount else -e.amount)
            // ISO dates compare correctly as strings, so this keeps the latest date; the empty
            // default sorts before any date.
            if (e.date > (last[id] ?: "")) last[id] = e.date
        }
        val names: Map<String, String> = customers.associate { it.id to it.name }
        // Customers with no entries show a balance of 0, and ids without a customer show as
        // (deleted). Results sort by highest balance first.
        val ids: Set<String> = names.keys.union(owed.keys)
        return ids.map { id ->
            Balance(
                id = id,
                name = names[id] ?: "(deleted)",
                owed = roundCents(owed[id] ?: 0.0),
                last = last[id] ?: ""
            )
        }.sortedByDescending { it.owed }
    }

    fun money(n: Double, currency: String): String {
        val f = NumberFormat.getNumberInstance(Locale.US)
        // 1250.0 prints as 1,250 and 12.5 as 12.5, not 12.50, because the minimum fraction digits
        // stay at zero.
        f.maximumFractionDigits = if (n % 1.0 == 0.0) 0 else 2
        val s = f.format(n)
        return when (currency) {
            "USD" -> "$$s"
            "HTG" -> "$s G"
            else -> "$s $currency"
        }
    }
}
