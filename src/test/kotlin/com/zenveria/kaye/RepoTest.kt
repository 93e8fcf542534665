/*
 * Runs Repo against Firestore directly and reads back the stored documents under users/<uid>. It
 * checks how lines link to customers, which entries a month's watch delivers and in what order,
 * and that clearing empties the notebook.
 */
package com.zenveria.kaye

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RepoTest {
    /**
     * A fresh uid for each test instance keeps each test's documents apart from those written by
     * other tests.
     */
    private val uid = "u" + System.nanoTime()
    private val repo = Repo(uid)
    /**
     * Blocks on one get of a subcollection under this user, so the results reflect what the repo
     * has written.
     */
    private fun docs(name: String) = runBlocking {
        FirebaseFirestore.getInstance().collection("users").document(uid).collection(name).get().await().documents
    }

    @Test fun linesReuseKnownCustomersAndCreateEachNewOneOnce() {
        val n = repo.saveLines(listOf(
            Line("credit", "Credit", amount = 500.0, customer = " marie "),
            Line("payment", "Payment", amount = 100.0, customer = "Jean"),
            Line("credit", "Credit", amount = 50.0, customer = "JEAN"),
            Line("sale", "Rice", amount = 0.0),
            Line("sale", "Beans", amount = 200.0),
        ), "2026-12-05", "text", "rules", listOf(Customer("c1", "Marie")))
        // Five lines go in and four are saved, because the zero-amount sale is dropped.
        assertEquals(4, n)
        val customers = docs("customers")
        // The padded lower-case name matches the known customer, and the two spellings of the new
        // name create only one customer document.
        assertEquals(listOf("Jean"), customers.map { it.getString("name") })
        val byAmount = docs("entries").associate { it.getDouble("amount") to it.getString("customerId") }
        assertEquals(mapOf(500.0 to "c1", 100.0 to customers[0].id, 50.0 to customers[0].id, 200.0 to null), byAmount)
    }

    @Test fun aMonthSeesOnlyItsOwnDatesNewestFirst() {
        repo.saveLines(listOf(Line("sale", "A", amount = 1.0)), "2026-10-31", "text", "rules", emptyList())
        repo.saveLines(listOf(Line("sale", "B", amount = 2.0)), "2026-11-01", "text", "rules", emptyList())
        repo.saveLines(listOf(Line("sale", "C", amount = 3.0)), "2026-11-30", "text", "rules", emptyList())
        repo.saveLines(listOf(Line("sale", "D", amount = 4.0)), "2026-12-01", "text", "rules", emptyList())
        var seen = emptyList<Entry>()
        val reg = repo.watchMonth("2026-11", { rows, _ -> seen = rows }, { throw it })
        // The snapshot reaches the listener through the main looper, so the looper must be idled
        // before checking.
        ShadowLooper.idleMainLooper()
        // Only dates inside the month come back, newest first: the 30th before the 1st.
        assertEquals(listOf("C", "B"), seen.map { it.item })
        reg.remove()
    }

    @Test fun clearEmptiesTheNotebook() = runBlocking {
        repo.seedSample()
        repo.saveReport("2026-12", "A month.", emptyList(), "rules", 0, Ledger.totals(emptyList()))
        assertTrue(docs("entries").isNotEmpty())
        repo.clear()
        assertEquals(0, docs("entries").size + docs("customers").size + docs("reports").size)
    }
}
