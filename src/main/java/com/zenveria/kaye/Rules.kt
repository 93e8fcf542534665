package com.zenveria.kaye

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Rule-based parser for short market-day notes written in English,
 * Haitian Creole, French or Spanish.
 */
object Rules {

    data class Parsed(val lines: List<Line>, val names: List<String>)
    data class Hidden(val text: String, val map: Map<String, String>, val count: Int)
    data class Sample(val lang: String, val label: String, val text: String)

    private val BOUGHT = "bought|buy|paid for|achte|peye pou|achet\u00e9|achat|compr\u00e9|compre|pagu\u00e9"
    private val SOLD = "sold|sell|vann|vand|vendu|vends|vend\u00ed|vendi|vendi\u00f3"
    private val OWES = "owes|owe|dwe|doit|debe|took on credit|pran kredi|a pris \u00e0 cr\u00e9dit"
    private val PAID = "paid back|paid|peye|rem\u00e8t|a pay\u00e9|a rembours\u00e9|pag\u00f3|pago|devolvi\u00f3"
    // Grouped thousands (1,200 / 1.200 / 1 200) are tried first; otherwise
    // a plain number with up to two decimals, so 1.5 stays a decimal.
    private val NUM = """(\d{1,3}(?:[ ,.]\d{3})+|\d+(?:[.,]\d{1,2})?)"""
    private val CUR = """(?:goud|gourdes?|htg|g|\${'$'}|usd|dollars?|pesos?)?"""
    private val EACH = """each|apiece|chak|chacun|chacune|la pi\u00e8ce|cada|c/u"""
    private val LINK = """at|for|a|\u00e0|pou|pour|por|=|:|x"""

    // One name shape shared by the credit/payment rules: an optional
    // honorific followed by one or two capitalised words, so "Madan Ti Mari dwe..."
    // captures the whole name instead of stopping at the first word.
    private val NAME = """((?:(?:Madan|Madam|Msye|Mme|Mr|Mrs|Ms|Do\u00f1a|Don|Sr|Sra|Manmi|Papi|Tonton|Tant|Ti)\.?\s+)?[A-Z\u00c0-\u00dd\u00d2][\p{L}'-]+(?:\s+[A-Z\u00c0-\u00dd\u00d2][\p{L}'-]+)?)"""

    private val opts = setOf(RegexOption.IGNORE_CASE)
    // Optional "me/mwen/moi/m" between the verb and the amount: "Jean dwe mwen 200".
    private val reOwes = Regex("""^$NAME\s+(?:$OWES)\s+(?:me\s+|mwen\s+|moi\s+|m\s+)?$NUM""", opts)
    private val rePaid = Regex("""^$NAME\s+(?:$PAID)\s+(?:me\s+|mwen\s+)?$NUM""", opts)
    /**
     * Amount, optional currency and "each" must end the part: "Vann 4 mamit diri 250 chak" gives
     * qty 4, item "mamit diri".
     */
    private val reSold = Regex("""(?:$SOLD)\s+(?:(\d+)\s+)?(.+?)[,\s]+(?:(?:$LINK)\s+)?$NUM\s*$CUR\s*($EACH)?\s*$""", opts)
    private val reBought = Regex("""(?:$BOUGHT)\s+(?:(\d+)\s+)?(.+?)[,\s]+(?:(?:$LINK)\s+)?$NUM\s*$CUR\s*($EACH)?\s*$""", opts)
    // Splits on newlines, semicolons, sentence ends (not the dot of "Mme." or "Sr."), commas
    // before a capital, and on "and/epi/ak/et/y" when a capital or a sale/purchase verb follows.
    private val reSplit = Regex("""\n|;|(?<!\b(?:Msye|Mme|Mrs?|Ms|Sra?))\.(?=\s|$)|,\s*(?=[A-Z\u00c0-\u00dd\u00d2])|\s+(?:and|epi|ak|et|y)\s+(?=[A-Z\u00c0-\u00dd\u00d2]|(?:sold|vann|vendu|vend\u00ed|bought|achte|achet\u00e9|compr\u00e9)\b)""")
    private val rePhone = Regex("""(?:\+?509[\s-]?)?\b\d{4}[\s-]?\d{4}\b|\+?\d[\d\s().-]{8,}\d""")

    /** "1.200" and "1,200" are 1200; "1.5" stays 1.5. */
    fun toNumber(s: String?): Double? {
        // Spaces go first, so "1 200" becomes 1200, and "12,5" falls through to 12.5.
        val t = s?.trim()?.replace("\\s".toRegex(), "") ?: return null
        return if (Regex("""^\d{1,3}([.,]\d{3})+$""").matches(t))
            t.replace(Regex("[.,]"), "").toDoubleOrNull()
        else t.replace(',', '.').toDoubleOrNull()
    }

    fun parse(text: String): Parsed {
        val lines = mutableListOf<Line>()
        val names = linkedSetOf<String>()
        for (part in text.replace("\r", "")
            .split(reSplit).map { it.trim() }.filter { it.isNotEmpty() }) {

            // Credit and payment rules run before sale and purchase, and each part yields at most
            // one line.
            val owes = reOwes.find(part)
            if (owes != null) {
                names.add(owes.groupValues[1])
                lines.add(Line("credit", "Credit", amount = toNumber(owes.groupValues[2]) ?: 0.0, customer = owes.groupValues[1]))
                continue
            }
            val paid = rePaid.find(part)
            if (paid != null) {
                names.add(paid.groupValues[1])
                lines.add(Line("payment", "Payment", amount = toNumber(paid.groupValues[2]) ?: 0.0, customer = paid.groupValues[1]))
                continue
            }
            val sold = reSold.find(part)
            if (sold != null) lines.add(make("sale", sold))
            else reBought.find(part)?.let { lines.add(make("expense", it)) }
        }
        // Unreadable amounts became 0 and are dropped here, but their names are still returned.
        return Parsed(lines.filter { it.amount > 0 }, names.toList())
    }

    private fun make(kind: String, m: MatchResult): Line {
        val qty = m.groupValues[1].toDoubleOrNull()
        val price = toNumber(m.groupValues[3]) ?: 0.0
        val perUnit = m.groupValues[4].isNotBlank()
        // Items are capped at 60 characters and fall back to "Sale" or "Expense" when blank.
        val item = m.groupValues[2].replace(Regex("\\s{2,}"), " ")
            .trim(' ', ',', ':', '-').take(60)
            .ifBlank { if (kind == "sale") "Sale" else "Expense" }
        return Line(kind, item, qty,
            if (perUnit) price else null,
            amount = if (perUnit && qty != null) price * qty else price)
    }

    /** Hide contacts (stored ledger names + name-cued in text) and phones. */
    fun hideNames(text: String, known: List<String>): Hidden {
        var count = 0
        // Phones are replaced before names are looked for, and each one adds to count.
        var t = rePhone.replace(text) { count++; "[phone]" }
        // Names of one character are dropped, and the longest go first so "Madan Ti Mari" is
        // replaced whole before "Mari" could split it.
        val candidates = (known.filter { it.length > 1 } + parse(t).names)
            .toSet().sortedByDescending { it.length }
        val map = LinkedHashMap<String, String>()
        var i = 0
        for (name in candidates) {
            // The character before the name is captured and written back, and the lookahead
            // consumes nothing, so "Ana" is not found inside "Anaïs".
            val re = Regex("""(^|[^\p{L}])${Regex.escape(name)}(?=$|[^\p{L}])""", opts)
            if (re.containsMatchIn(t)) {
                // Keys are numbered only for names actually present, so they run C1, C2 without
                // gaps.
                i++
                val key = "C$i"
                map[key] = name
                t = re.replace(t) { count++; it.groupValues[1] + key }
            }
        }
        return Hidden(t, map, count)
    }

    fun restore(value: String?, map: Map<String, String>): String? =
        value?.replace(Regex("\\bC(\\d+)\\b")) { map[it.value] ?: it.value }

    val SAMPLES: List<Sample> = listOf(
        Sample("en", "EN \u00b7 market day",
            "Sold 3 bags of rice, 250 each. Sold beans 600. " +
                "Bought charcoal for 400. Marie owes 500."),
        Sample("ht", "HT \u00b7 jounen mache",
            "Vann 4 mamit diri 250 chak. Vann lwil 450. " +
                "Achte chabon 300. Madan Pòl dwe 1200, Jean peye 300."),
        Sample("fr", "FR \u00b7 journ\u00e9e",
            "Vendu 2 sacs de farine 1500 chacun. Achet\u00e9 transport 250. " +
                "Rose doit 700."),
        Sample("es", "ES \u00b7 d\u00eda de venta",
            "Vend\u00ed 5 pl\u00e1tanos 25 cada. Compr\u00e9 bolsas por 100. " +
                "Ana pag\u00f3 200."),
    )
}
