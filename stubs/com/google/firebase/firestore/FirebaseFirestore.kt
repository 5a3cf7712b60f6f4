// Replacement for Cloud Firestore, a server whose SDK is not served here: a small working store in
// memory with the paths, reads, writes and listeners that the app uses. Writes apply at once;
// results and snapshots reach the main thread later, as with the real SDK.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    private val documents = LinkedHashMap<String, Map<String, Any?>>()
    private val listeners = HashMap<String, MutableList<EventListener<QuerySnapshot>>>()

    fun collection(path: String) = CollectionReference(this, path)

    /** A copy of the document's fields, or null when there is no such document. */
    internal fun read(path: String): MutableMap<String, Any?>? = documents[path]?.let(::copy)

    internal fun write(path: String, data: Map<String, Any?>?) {
        if (data == null) documents.remove(path) else documents[path] = copy(data)
        val collection = path.substringBeforeLast('/')
        listeners[collection]?.forEach { deliver(collection, it) }
    }

    internal fun query(collection: String) = QuerySnapshot(
        documents.filterKeys { it.substringBeforeLast('/') == collection }
            .map { (path, data) -> QueryDocumentSnapshot(copy(data)) })

    internal fun listen(collection: String, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        listeners.getOrPut(collection) { ArrayList() }.add(listener)
        deliver(collection, listener)
        return ListenerRegistration { listeners[collection]?.remove(listener) }
    }

    /** A removed listener gets no more snapshots, not even one already on its way. */
    private fun deliver(collection: String, listener: EventListener<QuerySnapshot>) {
        val snapshot = query(collection)
        Handler(Looper.getMainLooper()).post { if (listeners[collection]?.contains(listener) == true) listener.onEvent(snapshot, null) }
    }

    /** Snapshots and stored documents never share a list with their caller. */
    private fun copy(data: Map<String, Any?>): MutableMap<String, Any?> =
        data.mapValuesTo(LinkedHashMap()) { (_, value) -> if (value is List<*>) ArrayList(value) else value }

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    fun document(id: String) = DocumentReference(firestore, "$path/$id")

    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.query(path))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = firestore.listen(path, listener)
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {

    fun collection(id: String) = CollectionReference(firestore, "$path/$id")

    fun get(): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(firestore.read(path)))

    fun set(data: Map<String, Any?>): Task<Void> {
        firestore.write(path, data)
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any?): Task<Void> {
        val data = firestore.read(path)
            ?: return Tasks.forException(FirebaseFirestoreException("No document to update: $path"))
        data[field] = if (value is FieldValue) value.applyTo(data[field]) else value
        firestore.write(path, data)
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        firestore.write(path, null)
        return Tasks.forResult(null)
    }
}

/** A document as read; a missing document has no data and reads as null fields. */
open class DocumentSnapshot internal constructor(open val data: Map<String, Any?>?) {

    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String) = get(field) as String?

    fun getDouble(field: String) = (get(field) as Number?)?.toDouble()
}

class QueryDocumentSnapshot internal constructor(override val data: Map<String, Any?>) : DocumentSnapshot(data)

class QuerySnapshot internal constructor(private val documents: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> {

    fun size() = documents.size

    override fun iterator() = documents.iterator()
}

/** Array operations for update(): a union adds only absent values, a removal drops every equal one. */
class FieldValue private constructor(private val union: Boolean, private val elements: List<Any>) {

    internal fun applyTo(old: Any?): ArrayList<Any?> {
        val list = ArrayList<Any?>(old as? List<*> ?: emptyList<Any?>())
        if (union) elements.forEach { if (it !in list) list.add(it) } else list.removeAll(elements.toSet())
        return list
    }

    companion object {
        fun arrayUnion(vararg elements: Any) = FieldValue(true, elements.toList())

        fun arrayRemove(vararg elements: Any) = FieldValue(false, elements.toList())
    }
}

fun interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class FirebaseFirestoreException(message: String) : Exception(message)
