// A stand-in for Cloud Firestore (com.google.firebase.firestore), which is not served here.
// Written from the app's calls only: in-memory collections of documents; an object is stored by its
// public getters and fields (a property marked @Exclude is left out) and read back by toObject.
// Results come as tasks of the real play-services-tasks library.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Mapper

class FirebaseFirestore private constructor() {
    internal val collections = HashMap<String, LinkedHashMap<String, Map<*, *>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath.trim('/'))

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query internal constructor(
    internal val store: FirebaseFirestore, internal val name: String,
    private val filter: (Map<*, *>) -> Boolean = { true }
) {
    // Any list is accepted here, even an empty one, which matches nothing; Firestore rejects an
    // empty list.
    fun whereIn(field: String, values: List<Any?>) = Query(store, name) { filter(it) && Mapper.toPlain(it[field]) in values.map { v -> Mapper.toPlain(v) } }

    fun get(): Task<QuerySnapshot> = synchronized(store) {
        // Results come in insertion order here, and rewriting a document keeps its place;
        // Firestore orders them by document ID.
        val docs = store.collections[name].orEmpty().filterValues(filter)
        Tasks.forResult(QuerySnapshot(docs.map { DocumentSnapshot(it.value) }))
    }
}

class CollectionReference internal constructor(store: FirebaseFirestore, name: String) : Query(store, name) {
    fun document(documentPath: String) = DocumentReference(store, name, documentPath)
}

class DocumentReference internal constructor(private val store: FirebaseFirestore, private val collection: String, private val id: String) {
    fun set(data: Any): Task<Void> {
        val plain = Mapper.toPlain(data) as Map<*, *>
        synchronized(store) { store.collections.getOrPut(collection) { LinkedHashMap() }[id] = plain }
        return Tasks.forResult(null)
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class DocumentSnapshot internal constructor(private val data: Map<*, *>?) {
    fun exists() = data != null

    @Suppress("UNCHECKED_CAST")
    fun <T> toObject(valueType: Class<T>): T? = data?.let { Mapper.fromPlain(it, valueType) as T }
}

/** Marks a property (its field or getter) that is not stored. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
