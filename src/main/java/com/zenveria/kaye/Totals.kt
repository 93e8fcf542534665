/*
 * Holds one month's bookkeeping figures and derives from them the share of entries read on the
 * device and a compact JSON string. The JSON is assembled by hand with a fixed key order, and
 * amounts go through roundCents.
 */
package com.zenveria.kaye

import kotlin.math.roundToInt

/**
 * Bookkeeping totals for one month.
 */
data class Totals(
    val month: String,
    val currency: String,
    val sales: Double,
    val expenses: Double,
    val profit: Double,
    val owed: Double,
    val customersOwing: Int,
    val byWeek: List<Double>,
    val topItems: List<Pair<String, Double>>,
    val daysRecorded: Int,
    val entries: Int,
    /** Entry counts keyed by where they were read: "on_device" / "in_cloud". */
    val sources: Map<String, Int>,
) {
    /**
     * Percentage of counted entries read on the device, for example 3 on_device and 1 in_cloud
     * gives 75. Returns null when neither key has a count, which avoids dividing by zero. Other
     * keys are ignored.
     */
    val onDeviceShare: Int?
        get() {
            val on = sources["on_device"] ?: 0
            val total = on + (sources["in_cloud"] ?: 0)
            if (total == 0) return null
            return (on * 100.0 / total).roundToInt()
        }

    /** JSON summary of these totals for a prompt. */
    fun toPromptJson(): String {
        // Double quotes are stripped from item names so they cannot end the JSON string early.
        // Month and currency are inserted unchanged.
        val top = topItems.joinToString(",") { (item, amount) ->
            """{"item":"${item.replace("\"", "")}","amount":${roundCents(amount)}}"""
        }
        // Every field except the last ends with a comma, so adding a field means keeping "entries"
        // last or moving the comma.
        return buildString {
            append('{')
            append("\"month\":\"$month\",")
            append("\"currency\":\"$currency\",")
            append("\"sales\":${roundCents(sales)},")
            append("\"expenses\":${roundCents(expenses)},")
            append("\"profit\":${roundCents(profit)},")
            append("\"owed\":${roundCents(owed)},")
            append("\"customers_owing\":$customersOwing,")
            append("\"by_week\":[${byWeek.joinToString(",") { roundCents(it).toString() }}],")
            append("\"top_items\":[$top],")
            append("\"days_recorded\":$daysRecorded,")
            append("\"entries\":$entries")
            append('}')
        }
    }
}
