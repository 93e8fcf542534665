/*
 * Reads and writes one user's Firestore data under users/{uid}: the profile fields on the user
 * document itself, plus the entries, customers and reports subcollections reached through col.
 * One-shot reads are suspend functions that await get(). Live views return a ListenerRegistration
 * that the caller must remove. Entry documents become Entry values through toEntry, which the
 * listeners and export share, so its defaults apply everywhere. Multi-document writes go through
 * WriteBatch: saveLines and seedSample build one batch each, and clear deletes in chunked batches.
 */
package com.zenveria.kaye

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch
import kotlinx.coroutines.tasks.await
import java.time.ZoneId
import java.util.Date

/**
 * Firestore CRUD. A user only reads/writes under users/{uid}.
 *
 * Writes below are fire-and-forget: they are not awaited and go through the
 * Firestore SDK's local cache/queue.
 */
class Repo(private val uid: String) {
    private val db = FirebaseFirestore.getInstance()
    /**
     * Every subcollection path is built here, which keeps all entry, customer and report access
     * inside the signed-in uid.
     */
    private fun col(name: String) = db.collection("users").document(uid).collection(name)

    // ---------- Profile ----------

    data class Profile(val name: String, val business: String, val currency: String, val market: String, val lang: String)

    /**
     * Any exception from the fetch is caught, so a missing document and a failed read both return
     * null. Absent fields fall back to "HTG" and "en".
     */
    suspend fun loadProfile(): Profile? {
        return try {
            val snap = db.collection("users").document(uid).get().await()
            if (!snap.exists()) return null
            Profile(
                name = snap.getString("name") ?: "",
                business = snap.getString("business") ?: "",
                currency = snap.getString("currency") ?: "HTG",
                market = snap.getString("market") ?: "",
                lang = snap.getString("lang") ?: "en",
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Fields are truncated before writing. The merge keeps fields this map does not carry, such as
     * online, syncedAt and createdAt.
     */
    fun saveProfile(p: Profile, isNew: Boolean) {
        val data = hashMapOf(
            "name" to p.name.take(80),
            "business" to p.business.take(80),
            "currency" to p.currency.take(8),
            "market" to p.market.take(80),
            "lang" to p.lang.take(5),
            "updatedAt" to FieldValue.serverTimestamp(),
        )
        // createdAt is only added on the first save. Because of the merge, later saves without the
        // key leave the original value in place.
        if (isNew) data["createdAt"] = FieldValue.serverTimestamp()
        db.collection("users").document(uid).set(data, SetOptions.merge())
    }

    /** Puts the profile online too, when the vendor chose it at onboarding. */
    suspend fun syncProfile() {
        // Unlike the other profile write, this one is awaited, so a failure reaches the caller.
        // The merge keeps the profile fields.
        db.collection("users").document(uid)
            .set(hashMapOf("online" to true, "syncedAt" to FieldValue.serverTimestamp()), SetOptions.merge()).await()
    }

    // ---------- Entries ----------

    private fun toEntry(d: DocumentSnapshot) = Entry(
        id = d.id,
        kind = d.getString("kind") ?: "sale",
        item = d.getString("item"),
        qty = d.getDouble("qty"),
        unitPrice = d.getDouble("unitPrice"),
        amount = d.getDouble("amount") ?: 0.0,
        customerId = d.getString("customerId"),
        date = d.getString("date") ?: "",
        method = d.getString("method") ?: "manual",
        ai = d.getString("ai") ?: "manual",
        pending = d.metadata.hasPendingWrites(),
    )

    /** Live listener for one month. Returns the ListenerRegistration so the caller can detach on dispose. */
    fun watchMonth(month: String, onData: (List<Entry>, Boolean) -> Unit, onError: (Exception) -> Unit): ListenerRegistration {
        // Dates are compared as strings, so the inclusive bounds only work when stored dates share
        // the same fixed-width format as from and to.
        val (from, to) = Ledger.range(month)
        return col("entries")
            .whereGreaterThanOrEqualTo("date", from)
            .whereLessThanOrEqualTo("date", to)
            .orderBy("date", Query.Direction.DESCENDING)
            .addSnapshotListener(MetadataChanges.INCLUDE) { snap, err ->
                if (err != null) { onError(err); return@addSnapshotListener }
                // A null snapshot with no error is ignored rather than reported as an empty month.
                if (snap == null) return@addSnapshotListener
                // MetadataChanges.INCLUDE makes the listener fire again when queued writes are
                // acknowledged. Both the per-entry pending flag and the snapshot-wide flag then
                // update without a data change.
                onData(snap.documents.map { toEntry(it) }, snap.metadata.hasPendingWrites())
            }
    }

    /** All credit + payment entries, not month-scoped. */
    fun watchCredit(onData: (List<Entry>) -> Unit): ListenerRegistration =
        col("entries")
            .whereIn("kind", listOf("credit", "payment"))
            .addSnapshotListener { snap, _ -> if (snap != null) onData(snap.documents.map { toEntry(it) }) }

    /**
     * Listener errors are dropped, and a customer without a name shows as "?".
     */
    fun watchCustomers(onData: (List<Customer>) -> Unit): ListenerRegistration =
        col("customers").addSnapshotListener { snap, _ ->
            if (snap != null)
                onData(snap.documents.map { Customer(it.id, it.getString("name") ?: "?") })
        }

    /** Persist approved lines from a scan. Creates customer docs for new names.
     *  A WriteBatch turns N entries into one atomic commit. */
    fun saveLines(lines: List<Line>, date: String, method: String, ai: String, customers: List<Customer>): Int {
        // Names are matched trimmed and lowercased, so a line naming "  Shop A " reuses an
        // existing "shop a". The map is mutable so a customer created earlier in this call is
        // reused by later lines instead of being duplicated.
        val customerById = customers.associateBy({ it.name.trim().lowercase() }, { it.id }).toMutableMap()
        val batch = db.batch()
        var count = 0
        // Lines with a zero or negative amount are neither written nor counted.
        for (line in lines.filter { it.amount > 0 }) {
            var customerId: String? = null
            // Only credit and payment lines are linked to a customer; sales and expenses keep a
            // null customerId even when a name was read.
            if ((line.kind == "credit" || line.kind == "payment") && !line.customer.isNullOrBlank()) {
                val key = line.customer!!.trim().lowercase()
                if (key in customerById) {
                    customerId = customerById[key]
                } else {
                    // document() assigns the ID on the client, so the new customer ID can be
                    // stored in the entry before the batch commits.
                    val ref = col("customers").document()
                    batch.set(ref, hashMapOf("name" to line.customer!!.trim().take(80), "createdAt" to FieldValue.serverTimestamp()))
                    customerById[key] = ref.id
                    customerId = ref.id
                }
            }
            // A blank item is stored as null and the amount is rounded through roundCents.
            val ref = col("entries").document()
            batch.set(ref, hashMapOf(
                "kind" to line.kind,
                "item" to line.item.take(120).ifBlank { null },
                "amount" to roundCents(line.amount),
                "qty" to line.qty, "unitPrice" to line.unitPrice,
                "customerId" to customerId,
                "date" to date,
                "method" to method, "ai" to ai,
                "note" to null,
                "pageId" to null,
                "createdAt" to FieldValue.serverTimestamp(),
            ))
            // Only entry documents are counted, not the customer documents created along the way.
            count++
        }
        // The commit is not awaited, so the returned count is the number of entries queued, not
        // confirmed.
        batch.commit()
        return count
    }

    /**
     * Not awaited, so completion or failure is not reported to the caller.
     */
    fun deleteEntry(id: String) {
        col("entries").document(id).delete()
    }

    // ---------- Reports ----------

    /** Cache this month's generated summary. */
    fun saveReport(month: String, summary: String, highlights: List<String>, ai: String, ms: Long, t: Totals) {
        // Text is capped at 2000 characters for the summary, and 8 highlights of 200 characters
        // each. Any ai value other than the two listed is stored as "rules".
        val data = hashMapOf(
            "month" to month,
            "summary" to summary.take(2000),
            "highlights" to highlights.take(8).map { c -> c.take(200) },
            "ai" to if (ai == "on_device" || ai == "in_cloud") ai else "rules",
            "ms" to ms,
            "totals" to mapOf("sales" to t.sales, "expenses" to t.expenses, "profit" to t.profit, "owed" to t.owed),
            "createdAt" to FieldValue.serverTimestamp(),
        )
        // The write uses set without merge, so fields from an earlier report for the month do not
        // survive.
        col("reports").document(month).set(data) // keyed by month -> one doc per month, auto-overwrites
    }

    /** The summary that saveReport cached for this month, or null when none was written. */
    suspend fun loadMonth(month: String): Ai.Written? {
        // There is no try here, so a failed fetch throws to the caller.
        val snap = col("reports").document(month).get().await()
        if (!snap.exists()) return null
        // The cast does not check element types. A highlights field that is not a list yields an
        // empty list.
        @Suppress("UNCHECKED_CAST")
        val highlights = snap.get("highlights") as? List<String> ?: emptyList()
        // Totals are written by saveReport but not read back here.
        return Ai.Written(snap.getString("summary") ?: "", highlights, snap.getString("ai") ?: "rules", snap.getLong("ms") ?: 0L, emptyList())
    }

    // ---------- Export ----------

    /** The whole notebook as plain text, oldest line first, to share. */
    suspend fun export(): String {
        // Maps customer IDs to names. Entries pointing at a missing customer print "(deleted)",
        // and entries with no customer print blank.
        val names = col("customers").get().await().documents.associate { it.id to (it.getString("name") ?: "?") }
        // Sorted ascending by the date string; each row goes through toEntry, so its defaults
        // apply.
        val lines = col("entries").orderBy("date").get().await().documents.map { toEntry(it) }.map { e ->
            listOf(e.date, e.kind, e.item ?: "", e.customerId?.let { names[it] ?: "(deleted)" } ?: "", roundCents(e.amount).toString()).joinToString(" | ")
        }
        // Two header lines precede the rows, and there is no trailing newline.
        return (listOf("Kaye notebook", "date | kind | item | customer | amount") + lines).joinToString("\n")
    }

    // ---------- Destructive ----------

    suspend fun clear() {
        // Firestore has no server-side delete-collection from clients. Delete docs
        // in chunks to stay under the 500-write batch ceiling.
        for (name in listOf("entries", "customers", "reports")) {
            // Each collection is read in full, then deleted in batches of at most 400; for
            // example, 950 documents commit as 400, 400 and 150.
            val docs = col(name).get().await().documents
            for (chunk in docs.chunked(400)) {
                val b = db.batch()
                chunk.forEach { b.delete(it.reference) }
                // Each chunk is awaited before the next, so a failure stops the loop with earlier
                // chunks already deleted.
                b.commit().await()
            }
        }
    }

    // ---------- Seed demo data ----------

    suspend fun seedSample() {
        val names = listOf("Marie Joseph", "Madan Pòl", "Jean Baptiste", "Rose Michel", "Ti Jak")
        val products = listOf("Diri (rice)" to 250.0, "Pwa (beans)" to 300.0, "Lwil (oil)" to 450.0, "Sik (sugar)" to 75.0, "Farin (flour)" to 1500.0, "Savon (soap)" to 60.0)
        val expenses = listOf("Transport" to 250.0, "Chabon (charcoal)" to 400.0, "Stock: diri" to 4500.0, "Market fee" to 100.0)
        // One batch holds everything. Forty-one consecutive days contain at least five Sundays, so
        // at most 36 days times 7 entries plus 5 customers, or 257 writes, are queued.
        val b = db.batch()
        val customerIds = names.map { name ->
            val ref = col("customers").document()
            b.set(ref, hashMapOf("name" to name, "createdAt" to FieldValue.serverTimestamp()))
            ref.id
        }
        // The fixed starting value makes every run produce the same sequence. rnd stays between 0
        // and 233279, so each result is in [0, 1) and every computed list index is in range.
        var rnd = 7L
        fun nextRandom(): Double { rnd = (rnd * 9301 + 49297) % 233280; return rnd / 233280.0 }
        // 41 days ending today
        val methods = listOf("photo", "photo", "text", "manual"); val ais = listOf("on_device", "on_device", "on_device", "in_cloud", "rules")
        // Uses the system default zone, as does the 09:00 createdAt below.
        val today = java.time.LocalDate.now()
        // Counts from 40 days ago down to today, so days are written oldest first.
        for (i in 40 downTo 0) {
            val day = today.minusDays(i.toLong())
            // In java.time, dayOfWeek value 7 is Sunday.
            if (day.dayOfWeek.value == 7) continue // skip Sundays
            val date = day.toString()
            // An explicit Timestamp replaces the server timestamp, so seeded entries appear
            // created at 09:00 on their own day.
            val createdAt = Timestamp(Date.from(day.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant()))
            // Every nextRandom() call advances the shared sequence, so reordering or adding calls
            // changes all later days' data.
            val method = methods[(nextRandom() * methods.size).toInt()]; val ai = if (method == "manual") "manual" else ais[(nextRandom() * ais.size).toInt()]
            // a day's sales: 2-4 product lines
            val nProducts = 2 + (nextRandom() * 3).toInt()
            // nProducts is 2 plus 0, 1 or 2, giving 2 to 4 lines.
            repeat(nProducts) {
                val (item, price) = products[(nextRandom() * products.size).toInt()]
                // qty is 1 to 4; for example, qty 3 of a 250.0 item gives an amount of 750.0.
                val qty = 1 + (nextRandom() * 4).toInt(); val amount = qty * price
                putSample(b, date, createdAt, "sale", item, qty.toDouble(), price, amount, null, method, ai)
            }
            // occasional expense
            if (nextRandom() < 0.5) { val (item, amount) = expenses[(nextRandom() * expenses.size).toInt()]; putSample(b, date, createdAt, "expense", item, null, null, amount, null, method, ai) }
            // occasional credit + payment
            if (nextRandom() < 0.3) putSample(b, date, createdAt, "credit", "Credit", null, null, listOf(300.0, 500.0, 750.0, 1200.0)[(nextRandom() * 4).toInt()], customerIds[(nextRandom() * customerIds.size).toInt()], method, ai)
            // Payments always use method and ai "manual" and an amount of 200.0, whatever the
            // day's values.
            if (nextRandom() < 0.2) putSample(b, date, createdAt, "payment", "Payment", null, null, 200.0, customerIds[(nextRandom() * customerIds.size).toInt()], "manual", "manual")
        }
        // Awaited once, after all days are queued.
        b.commit().await()
    }

    /**
     * Writes the same field set as saveLines, including null note and pageId, but with the given
     * createdAt.
     */
    private fun putSample(b: WriteBatch, date: String, createdAt: Timestamp, kind: String, item: String, qty: Double?, unitPrice: Double?, amount: Double, customerId: String?, method: String, ai: String) {
        b.set(col("entries").document(), hashMapOf(
            "kind" to kind, "item" to item, "qty" to qty, "unitPrice" to unitPrice, "amount" to amount,
            "customerId" to customerId, "date" to date, "method" to method, "ai" to ai, "note" to null, "pageId" to null,
            "createdAt" to createdAt,
        ))
    }
}
