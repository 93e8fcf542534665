// Stand-in for Cloud Firestore (a server, not served here): a small working store in memory, with only
// what Repo calls. A write reaches the listeners at once as a pending write and is acknowledged shortly
// after on the main thread, as a local cache does when the server answers.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.UUID

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> { fun onEvent(value: T?, error: FirebaseFirestoreException?) }

fun interface ListenerRegistration { fun remove() }

enum class MetadataChanges { EXCLUDE, INCLUDE }

class SetOptions private constructor() { companion object { fun merge() = SetOptions() } }

object FieldValue {
    private val timestamp = Any()
    fun serverTimestamp(): Any = timestamp
    /**
     * Server timestamps take the device clock at once here; Firestore shows them as null by
     * default until the server acknowledges the write.
     */
    internal fun resolve(data: Map<String, Any?>) = data.mapValues { (_, v) -> if (v === timestamp) Timestamp.now() else v }
}

class SnapshotMetadata(private val pending: Boolean) { fun hasPendingWrites() = pending }

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val data: Map<String, Any?>?, val metadata: SnapshotMetadata) {
    val id get() = reference.id
    fun exists() = data != null
    fun get(field: String): Any? = data?.get(field)
    /**
     * In these getters a field of another type gives null here, where Firestore throws a
     * RuntimeException.
     */
    fun getString(field: String) = get(field) as? String
    fun getDouble(field: String) = (get(field) as? Number)?.toDouble()
    fun getLong(field: String) = (get(field) as? Number)?.toLong()
    internal val content get() = Triple(id, data, metadata.hasPendingWrites())
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>, val metadata: SnapshotMetadata)

class FirebaseFirestore private constructor() {
    internal val docs = sortedMapOf<String, Map<String, Any?>>()
    private val pending = mutableSetOf<String>()
    internal val watchers = mutableListOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun collection(path: String) = CollectionReference(this, path)
    fun batch() = WriteBatch(this)

    internal fun snapshot(ref: DocumentReference) = DocumentSnapshot(ref, docs[ref.path], SnapshotMetadata(ref.path in pending))
    internal fun isPending(collection: String) = pending.any { it.substringBeforeLast('/') == collection }

    /** Applies every write together, tells the listeners, and acknowledges them a moment later. */
    internal fun apply(writes: List<Pair<DocumentReference, (Map<String, Any?>?) -> Map<String, Any?>?>>): Task<Void> {
        for ((ref, write) in writes) {
            val next = write(docs[ref.path])
            if (next == null) docs.remove(ref.path) else docs[ref.path] = next
            pending += ref.path
        }
        notifyWatchers()
        main.postDelayed({ pending.removeAll(writes.map { it.first.path }.toSet()); notifyWatchers() }, ACK_DELAY_MS)
        // The returned task is already complete; Firestore completes a write's task only when the
        // server acknowledges it.
        return Tasks.forResult(null)
    }

    private fun notifyWatchers() = watchers.toList().forEach { it() }

    internal fun post(block: () -> Unit) { main.post(block) }

    companion object {
        const val ACK_DELAY_MS = 1500L
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance() = instance
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id get() = path.substringAfterLast('/')
    fun collection(name: String) = CollectionReference(db, "$path/$name")
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.snapshot(this))
    fun set(data: Map<String, Any?>, options: SetOptions? = null) = db.batch().set(this, data, options).commit()
    fun delete() = db.batch().delete(this).commit()
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Pair<DocumentReference, (Map<String, Any?>?) -> Map<String, Any?>?>>()

    fun set(ref: DocumentReference, data: Map<String, Any?>, options: SetOptions? = null): WriteBatch {
        val values = FieldValue.resolve(data)
        // Merge here replaces nested maps whole, keeping only the old top-level fields;
        // Firestore's merge also merges fields inside nested maps.
        writes += ref to { old -> if (options != null) (old ?: emptyMap()) + values else values }
        return this
    }

    fun delete(ref: DocumentReference): WriteBatch { writes += ref to { null }; return this }

    /** All or nothing: the writes are applied in one step. */
    fun commit(): Task<Void> = db.apply(writes.toList())
}

open class Query internal constructor(
    protected val db: FirebaseFirestore,
    val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val order: Pair<String, Direction>? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(test: (Map<String, Any?>) -> Boolean) = Query(db, path, filters + test, order)

    @Suppress("UNCHECKED_CAST")
    private fun compare(a: Any?, b: Any?) = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a != null && b != null && a::class == b::class && a is Comparable<*> -> (a as Comparable<Any>).compareTo(b)
        else -> null
    }

    fun whereGreaterThanOrEqualTo(field: String, value: Any) = where { (compare(it[field], value) ?: -1) >= 0 }
    fun whereLessThanOrEqualTo(field: String, value: Any) = where { (compare(it[field], value) ?: 1) <= 0 }
    /**
     * An empty values list just matches nothing here, where Firestore throws
     * IllegalArgumentException.
     */
    fun whereIn(field: String, values: List<Any>) = where { it[field] in values }
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = Query(db, path, filters, field to direction)

    private fun run(): QuerySnapshot {
        var found = db.docs.keys.filter { it.substringBeforeLast('/') == path }
            .map { db.snapshot(DocumentReference(db, it)) }
            .filter { d -> filters.all { f -> f(d.content.second!!) } }
        order?.let { (field, direction) ->
            found = found.sortedWith { a, b -> compare(a.get(field), b.get(field)) ?: 0 }
            if (direction == Direction.DESCENDING) found = found.reversed()
        }
        return QuerySnapshot(found, SnapshotMetadata(db.isPending(path)))
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(run())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = addSnapshotListener(MetadataChanges.EXCLUDE, listener)

    /** Hears the current results, then each change; metadata alone (pending to acknowledged) only with INCLUDE. */
    fun addSnapshotListener(changes: MetadataChanges, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var last: Any? = null
        val watcher = {
            val snap = run()
            val seen: Any = if (changes == MetadataChanges.INCLUDE) snap.documents.map { it.content } to snap.metadata.hasPendingWrites()
                            else snap.documents.map { it.content.copy(third = false) }
            if (seen != last) { last = seen; listener.onEvent(snap, null) }
        }
        db.watchers += watcher
        db.post { if (watcher in db.watchers) watcher() }
        return ListenerRegistration { db.watchers.remove(watcher) }
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))
    fun document(id: String) = DocumentReference(db, "$path/$id")
}
