// Stand-in for Cloud Firestore (a server, not served here): a small working document store in this
// process's memory, with the calls the app makes. Documents live under slash-separated paths;
// numbers are stored as Long or Double, as the real service reads them back. set() replaces a
// document, SetOptions.merge() merges nested maps into it, mergeFields() replaces the listed fields.
// Queries filter one collection by equality, order by one field and limit. A transaction reads first,
// then writes, and its writes land together only when its function returns.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { PERMISSION_DENIED }
}

class SetOptions private constructor(internal val merge: Boolean, internal val fields: List<String>?) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true, null)

        @JvmStatic
        fun mergeFields(fields: List<String>): SetOptions = SetOptions(false, fields)
    }
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
    fun get(field: String): Any? = data?.get(field)
    /**
     * A field of another type gives null here, whereas the public getString and getLong throw.
     */
    fun getString(field: String): String? = data?.get(field) as? String
    fun getLong(field: String): Long? = (data?.get(field) as? Number)?.toLong()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val order: Pair<String, Direction>? = null,
    private val max: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query = Query(db, path, filters + (field to normalize(value)), order, max)
    fun orderBy(field: String, direction: Direction): Query = Query(db, path, filters, field to direction, max)
    fun limit(limit: Long): Query = Query(db, path, filters, order, limit)

    fun get(): Task<QuerySnapshot> {
        var docs = db.children(path).filter { doc -> filters.all { (field, value) -> doc.get(field) == value } }
        // Documents that lack the ordered field stay in and sort first (last when descending),
        // whereas the public orderBy leaves them out.
        order?.let { (field, direction) ->
            val byField = compareBy<DocumentSnapshot> { it.get(field) as? Comparable<Any> }
            docs = docs.sortedWith(if (direction == Direction.DESCENDING) byField.reversed() else byField)
        }
        return Tasks.forResult(QuerySnapshot(docs.take(max.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())))
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String): DocumentReference = DocumentReference(db, "$path/$id")
}

class DocumentReference internal constructor(internal val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String): CollectionReference = CollectionReference(db, "$path/$name")
    /**
     * This returns an already completed task, so callers may read result at once; the public get()
     * completes later, and reading result before then throws.
     */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.read(path))
    fun set(data: Map<String, Any?>): Task<Void> = done { db.write(path, data, null) }
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = done { db.write(path, data, options) }
    fun delete(): Task<Void> = done { db.remove(path) }

    private fun done(write: () -> Unit): Task<Void> {
        write()
        return Tasks.forResult(null)
    }
}

class Transaction internal constructor(private val db: FirebaseFirestore) {
    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }

    internal val writes = mutableListOf<() -> Unit>()

    fun get(doc: DocumentReference): DocumentSnapshot {
        check(writes.isEmpty()) { "Firestore transactions require all reads to be executed before all writes." }
        return db.read(doc.path)
    }

    fun set(doc: DocumentReference, data: Map<String, Any?>, options: SetOptions): Transaction =
        apply { writes += { db.write(doc.path, data, options) } }

    fun delete(doc: DocumentReference): Transaction = apply { writes += { db.remove(doc.path) } }
}

class FirebaseFirestore private constructor() {
    private val documents = mutableMapOf<String, Map<String, Any?>>()

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    /**
     * The function runs once, synchronously, under this object's lock, whereas the public
     * runTransaction runs it off the caller's thread and may retry it.
     */
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = synchronized(this) {
        val transaction = Transaction(this)
        try {
            val result = function.apply(transaction)
            transaction.writes.forEach { it() }
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    @Synchronized
    internal fun read(path: String) = DocumentSnapshot(path.substringAfterLast('/'), documents[path])

    @Synchronized
    internal fun children(collection: String): List<DocumentSnapshot> =
        documents.filterKeys { it.substringBeforeLast('/') == collection }.map { (path, data) -> DocumentSnapshot(path.substringAfterLast('/'), data) }

    @Synchronized
    internal fun remove(path: String) {
        documents.remove(path)
    }

    @Synchronized
    internal fun write(path: String, data: Map<String, Any?>, options: SetOptions?) {
        @Suppress("UNCHECKED_CAST")
        val incoming = normalize(data) as Map<String, Any?>
        val old = documents[path].orEmpty()
        // When mergeFields names a field absent from data, null is stored here, whereas the public
        // service rejects such a field list.
        documents[path] = when {
            options == null -> incoming
            options.merge -> deepMerge(old, incoming)
            else -> old + options.fields.orEmpty().associateWith { incoming[it] }
        }
    }

    private fun deepMerge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> =
        old + new.mapValues { (key, value) ->
            val before = old[key]
            @Suppress("UNCHECKED_CAST")
            if (value is Map<*, *> && before is Map<*, *>) deepMerge(before as Map<String, Any?>, value as Map<String, Any?>) else value
        }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

// Whole numbers come back as Long and fractions as Double, in maps and lists alike.
internal fun normalize(value: Any?): Any? = when (value) {
    is Byte, is Short, is Int -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to normalize(v) }
    is Collection<*> -> value.map(::normalize)
    else -> value
}
