/*
 * Checks the offline note reader Rules: the four sample notes, how a note splits into lines,
 * hiding names and phone numbers and putting the names back, and reading numbers written with
 * local separators.
 */
package com.zenveria.kaye

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    /**
     * first throws if no sample has the given language code.
     */
    private fun parse(lang: String) = Rules.parse(Rules.SAMPLES.first { it.lang == lang }.text)

    @Test fun samplesParseInTheFourLanguages() {
        // Quantity 3 at 250 each gives the amount 750, while lines without a count carry only the
        // amount. Credit and payment lines get a fixed item and put the name in customer.
        assertEquals(listOf(
            Line("sale", "bags of rice", 3.0, 250.0, 750.0),
            Line("sale", "beans", amount = 600.0),
            Line("expense", "charcoal", amount = 400.0),
            Line("credit", "Credit", amount = 500.0, customer = "Marie"),
        ), parse("en").lines)
        assertEquals(listOf(
            Line("sale", "mamit diri", 4.0, 250.0, 1000.0),
            Line("sale", "lwil", amount = 450.0),
            Line("expense", "chabon", amount = 300.0),
            Line("credit", "Credit", amount = 1200.0, customer = "Madan Pòl"),
            Line("payment", "Payment", amount = 300.0, customer = "Jean"),
        ), parse("ht").lines)
        // names lists each customer in the order they appear.
        assertEquals(listOf("Madan Pòl", "Jean"), parse("ht").names)
        assertEquals(listOf(
            Line("sale", "sacs de farine", 2.0, 1500.0, 3000.0),
            Line("expense", "transport", amount = 250.0),
            Line("credit", "Credit", amount = 700.0, customer = "Rose"),
        ), parse("fr").lines)
        assertEquals(listOf(
            Line("sale", "plátanos", 5.0, 25.0, 125.0),
            Line("expense", "bolsas", amount = 100.0),
            Line("payment", "Payment", amount = 200.0, customer = "Ana"),
        ), parse("es").lines)
    }

    @Test fun notesSplitOnJoinsAndSemicolonsAndDropUnreadableAmounts() {
        assertEquals(2, Rules.parse("Sold rice 250 and Bought oil 450").lines.size)
        assertEquals(listOf("rice", "oil"), Rules.parse("sold rice 250; bought oil 450").lines.map { it.item })
        // A zero amount gives no line, yet the name is still collected.
        val zero = Rules.parse("Marie owes 0")
        assertEquals(emptyList<Line>(), zero.lines)
        assertEquals(listOf("Marie"), zero.names)
    }

    @Test fun namesAndPhonesAreHiddenAndPutBack() {
        // Ana is not replaced inside a longer word, X does not occur, and the phone number becomes
        // [phone]. The count of 2 is one name plus one phone.
        val h = Rules.hideNames("Marie owes 500, call 3456-7890. Anaïs sold rice 20", listOf("Marie", "Ana", "X"))
        assertEquals("C1 owes 500, call [phone]. Anaïs sold rice 20", h.text)
        assertEquals(mapOf("C1" to "Marie"), h.map)
        assertEquals(2, h.count)
        // A token with no entry in the map, such as C9, is left as it is.
        assertEquals("Marie paid, C9 stays", Rules.restore("C1 paid, C9 stays", h.map))
        assertNull(Rules.restore(null, h.map))
    }

    @Test fun numbersReadGroupedThousandsAndDecimals() {
        // Across these cases, a separator followed by exactly three digits reads as grouping;
        // otherwise it reads as the decimal point.
        assertEquals(1200.0, Rules.toNumber("1.200"))
        assertEquals(1200.0, Rules.toNumber("1,200"))
        assertEquals(1200.0, Rules.toNumber("1 200"))
        assertEquals(1.5, Rules.toNumber("1.5"))
        assertEquals(12.5, Rules.toNumber("12,5"))
        assertNull(Rules.toNumber("abc"))
        assertNull(Rules.toNumber(null))
    }
}
