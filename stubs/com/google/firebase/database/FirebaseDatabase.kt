// A stand-in for Firebase Realtime Database (com.google.firebase.database), which is not served here.
// Written from the app's calls only: one in-memory tree standing for the game's server, seeded with
// the "puzzles_ref" node from puzzles_ref.json on the class path. Listeners are called on the main thread.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Mapper
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicLong

class FirebaseDatabase private constructor() {
    internal val root = LinkedHashMap<String, Any?>()

    fun getReference() = DatabaseReference(this, emptyList())

    fun getReference(path: String) = getReference().child(path)

    companion object {
        private val shared by lazy {
            FirebaseDatabase().apply {
                FirebaseDatabase::class.java.classLoader!!.getResourceAsStream("puzzles_ref.json").use {
                    // Each row of the seed is [level, clues, solution, creation time, modification time];
                    // a grid is 81 digits, 0 for an empty cell. Every puzzle is ACTIVE (status 2).
                    val rows = plain(JsonParser.parseReader(InputStreamReader(it, Charsets.UTF_8))) as List<*>
                    root["puzzles_ref"] = rows.mapIndexed { i, row ->
                        val r = row as List<*>
                        fun grid(s: Any?) = (s as String).map { c -> c.digitToInt().toLong() }
                        linkedMapOf("id" to "p$i", "difficultyLevelId" to r[0], "statusId" to 2L,
                            "creationTime" to r[3], "lastModificationTime" to r[4],
                            "data" to grid(r[1]), "solution" to grid(r[2]))
                    }
                }
            }
        }

        // Needs no FirebaseApp here; the real getInstance throws if the default app has not been
        // initialized.
        @JvmStatic
        fun getInstance(): FirebaseDatabase = shared

        private fun plain(e: JsonElement): Any? = when {
            e.isJsonObject -> e.asJsonObject.entrySet().associateTo(LinkedHashMap()) { it.key to plain(it.value) }
            e.isJsonArray -> e.asJsonArray.map { plain(it) }
            e.isJsonNull -> null
            e.asJsonPrimitive.isNumber -> e.asString.let { if (it.contains('.')) it.toDouble() else it.toLong() }
            e.asJsonPrimitive.isBoolean -> e.asBoolean
            else -> e.asString
        }
    }
}

open class Query internal constructor(
    internal val db: FirebaseDatabase, internal val path: List<String>,
    private val orderBy: String? = null, private val start: Double? = null
) {
    fun orderByChild(child: String) = Query(db, path, child, start)

    fun startAt(value: Double) = Query(db, path, orderBy, value)

    /** Children ordered by the ordered child: missing, booleans, numbers, strings, then objects. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val key = path.lastOrNull()
        var value = synchronized(db) { copy(read(db.root, path)) }
        if (orderBy != null && value != null) {
            fun of(v: Any?) = (v as? Map<*, *>)?.get(orderBy)
            fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is String -> 3; else -> 4 }
            // Equal values keep their stored order here, and false ranks with true; the real
            // client puts false first and breaks ties by key.
            value = children(value)
                .filter { start == null || rank(of(it.second)) > 2 || (of(it.second) as? Number)?.toDouble()?.let { n -> n >= start } == true }
                .sortedWith(compareBy({ rank(of(it.second)) }, { (of(it.second) as? Number)?.toDouble() }, { of(it.second) as? String }))
                .associateTo(LinkedHashMap()) { it }
        }
        // Only onDataChange is ever called here; the real client calls onCancelled when the read
        // is denied.
        Handler(Looper.getMainLooper()).post { listener.onDataChange(DataSnapshot(key, value)) }
    }

    internal companion object {
        fun read(node: Any?, path: List<String>): Any? =
            path.fold(node) { n, k -> children(n).firstOrNull { it.first == k }?.second }

        fun children(v: Any?): List<Pair<String, Any?>> = when (v) {
            is Map<*, *> -> v.entries.map { it.key.toString() to it.value }
            is List<*> -> v.mapIndexed { i, x -> i.toString() to x }
            else -> emptyList()
        }

        fun copy(v: Any?): Any? = when (v) {
            is Map<*, *> -> v.entries.associateTo(LinkedHashMap()) { it.key.toString() to copy(it.value) }
            is List<*> -> v.map { copy(it) }
            else -> v
        }
    }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    val key: String? get() = path.lastOrNull()

    fun child(path: String) = DatabaseReference(db, this.path + path.split('/').filter { it.isNotEmpty() })

    /**
     * Keys here are a dash, the time in base 36 and a zero-padded counter, not the SDK's
     * 20-character push IDs.
     */
    fun push() = DatabaseReference(db, path + ("-" + java.lang.Long.toString(System.currentTimeMillis(), 36) + "%06d".format(seq.incrementAndGet())))

    /** Stores the object's plain form at this path; null removes the node. */
    fun setValue(value: Any?): Task<Void> {
        val plain = Mapper.toPlain(value)
        synchronized(db) {
            var node: MutableMap<String, Any?> = db.root
            for (k in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node[k] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { node[k] = it }
            }
            if (plain == null) node.remove(path.last()) else node[path.last()] = plain
        }
        // The task is already complete here; the real client completes it only after the server
        // confirms the write.
        return Tasks.forResult(null)
    }

    private companion object {
        val seq = AtomicLong()
    }
}

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = Query.children(value).map { DataSnapshot(it.first, it.second) }

    /** The plain value: a Map, List, Long, Double, String, Boolean or null. */
    fun getValue(): Any? = Query.copy(value)

    fun <T> getValue(valueType: Class<T>): T? = try {
        @Suppress("UNCHECKED_CAST")
        (Mapper.fromPlain(value, valueType) as T?)
    } catch (e: RuntimeException) {
        throw DatabaseException("Failed to convert value to ${valueType.name}: ${e.message}")
    }
}

class DatabaseError internal constructor(val message: String)

class DatabaseException(message: String) : RuntimeException(message)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
