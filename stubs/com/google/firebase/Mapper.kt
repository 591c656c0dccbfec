// Part of the stand-ins for Firebase Realtime Database and Cloud Firestore, which are not served
// here: maps objects to plain values (maps, lists, Long, Double, String, Boolean) by their public
// getters and fields, and back by a no-argument constructor plus setters or fields, by name.
package com.google.firebase

import com.google.firebase.firestore.Exclude
import java.lang.reflect.AnnotatedElement
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

internal object Mapper {
    /**
     * Arrays are mapped like lists, and non-string map keys are turned into strings by toString in
     * this stub; Firebase's own mapper rejects both with an exception.
     */
    fun toPlain(o: Any?): Any? = when (o) {
        null, is String, is Boolean, is Long, is Double -> o
        is Int, is Short, is Byte -> (o as Number).toLong()
        is Float -> o.toDouble()
        is Enum<*> -> o.name
        is Map<*, *> -> o.entries.associateTo(LinkedHashMap()) { it.key.toString() to toPlain(it.value) }
        is Iterable<*> -> o.map { toPlain(it) }
        is Array<*> -> o.map { toPlain(it) }
        else -> LinkedHashMap<String, Any?>().also { map ->
            for (m in o.javaClass.methods) {
                val name = propertyName(m.name, "get") ?: propertyName(m.name, "is") ?: continue
                if (m.parameterCount == 0 && m.name != "getClass" && !Modifier.isStatic(m.modifiers) &&
                    !excluded(o.javaClass, name, m)) map[name] = toPlain(m.invoke(o))
            }
            for (f in o.javaClass.fields) {
                if (!Modifier.isStatic(f.modifiers) && !excluded(o.javaClass, f.name, f)) map[f.name] = toPlain(f.get(o))
            }
        }
    }

    fun fromPlain(v: Any?, type: Type): Any? {
        if (v == null) return null
        if (type is WildcardType) return fromPlain(v, type.upperBounds[0])
        if (type is ParameterizedType) {
            val raw = type.rawType as Class<*>
            return when {
                Map::class.java.isAssignableFrom(raw) ->
                    (v as Map<*, *>).entries.associateTo(LinkedHashMap()) { it.key to fromPlain(it.value, type.actualTypeArguments[1]) }
                else -> (v as List<*>).mapTo(ArrayList()) { fromPlain(it, type.actualTypeArguments[0]) }
            }
        }
        val c = type as Class<*>
        return when {
            c == Any::class.java -> v
            c == String::class.java -> v as String
            // A Long outside the Int range wraps around here, while Firebase's mapper throws.
            c == Int::class.java || c == Int::class.javaObjectType -> (v as Number).toInt()
            c == Long::class.java || c == Long::class.javaObjectType -> (v as Number).toLong()
            c == Double::class.java || c == Double::class.javaObjectType -> (v as Number).toDouble()
            c == Float::class.java || c == Float::class.javaObjectType -> (v as Number).toFloat()
            c == Boolean::class.java || c == Boolean::class.javaObjectType -> v as Boolean
            c.isEnum -> c.enumConstants.first { (it as Enum<*>).name == v }
            Map::class.java.isAssignableFrom(c) -> LinkedHashMap(v as Map<*, *>)
            List::class.java.isAssignableFrom(c) -> ArrayList(v as List<*>)
            else -> toBean(v as Map<*, *>, c)
        }
    }

    private fun toBean(map: Map<*, *>, c: Class<*>): Any {
        val ctor = try {
            c.getDeclaredConstructor().apply { isAccessible = true }
        } catch (e: NoSuchMethodException) {
            throw IllegalStateException("Class ${c.name} does not define a no-argument constructor.")
        }
        val bean = ctor.newInstance()
        for ((key, value) in map) {
            val name = key.toString()
            val setter = c.methods.firstOrNull { it.parameterCount == 1 && propertyName(it.name, "set") == name }
            val field = c.fields.firstOrNull { it.name == name }
            if (setter != null && !excluded(c, name, setter)) {
                fromPlain(value, setter.genericParameterTypes[0])?.let { setter.invoke(bean, it) }
            } else if (field != null && !excluded(c, name, field)) {
                fromPlain(value, field.genericType)?.let { field.set(bean, it) }
            }
        }
        return bean
    }

    private fun propertyName(method: String, prefix: String): String? =
        if (method.length > prefix.length && method.startsWith(prefix) && method[prefix.length].isUpperCase())
            method.substring(prefix.length).replaceFirstChar { it.lowercaseChar() } else null

    /** @Exclude on the getter, setter or the field of that name leaves the property out. */
    private fun excluded(c: Class<*>, name: String, member: AnnotatedElement): Boolean {
        if (member.isAnnotationPresent(Exclude::class.java)) return true
        var k: Class<*>? = c
        while (k != null) {
            if (k.declaredFields.any { it.name == name && it.isAnnotationPresent(Exclude::class.java) }) return true
            k = k.superclass
        }
        return false
    }
}
