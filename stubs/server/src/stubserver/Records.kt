// Part of the stand-in for the app's backend (StubServer.kt): the JSON records its state is kept in.
package stubserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** The stand-in keeps each entity as a mutable JSON object, in the shape the app reads. */
typealias Rec = MutableMap<String, JsonElement>

class Fail(val status: Int, message: String, val code: Int = status) : RuntimeException(message)

fun notFound(what: String): Nothing = throw Fail(404, "${what}不存在")

fun rec(vararg pairs: Pair<String, Any?>): Rec = linkedMapOf<String, JsonElement>().also { m -> pairs.forEach { m[it.first] = it.second } }

fun js(v: Any?): JsonElement = when (v) {
    null, Unit -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}

operator fun Rec.set(key: String, value: Any?) { put(key, js(value)) }

fun JsonElement.str(): String = (this as JsonPrimitive).content
fun JsonElement.toRec(): Rec = jsonObject.toMutableMap()
fun Map<String, JsonElement>.s(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun Map<String, JsonElement>.need(key: String): String = s(key)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(422, "缺少参数 $key")
fun Map<String, JsonElement>.d(key: String): Double? = s(key)?.toDoubleOrNull()
fun Map<String, JsonElement>.b(key: String): Boolean? = s(key)?.toBooleanStrictOrNull()
fun Map<String, JsonElement>.o(key: String): JsonObject? = this[key] as? JsonObject
fun Map<String, JsonElement>.a(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()
fun Map<String, JsonElement>.copy(vararg extra: Pair<String, Any?>): Rec = toMutableMap().also { m -> extra.forEach { m[it.first] = it.second } }
val Map<String, JsonElement>.uid: String get() = s("userId")!!
val Map<String, JsonElement>.status: String? get() = s("status")
