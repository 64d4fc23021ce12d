/*
 * Turns Kotlin values into JSON text through org.json and back again. Maps, collections and arrays
 * are converted recursively on the way out, and HashMap and ArrayList trees are rebuilt on the way
 * in. The hex pair carries that same text as UTF-8 bytes written as lowercase hex.
 */
package prcj.common

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** The app's serialisation of maps, lists, strings, numbers, booleans and null as JSON text. */
object Buff {
    /**
     * toJson hands a bare string back unwrapped, so it is quoted here: stringify("a") gives "a"
     * inside quotes rather than the plain letter.
     */
    fun stringify(value: Any?): String = when (val json = toJson(value)) {
        is String -> JSONObject.quote(json)
        else -> json.toString()
    }

    fun parse(bytes: ByteArray): Any? = fromJson(JSONTokener(String(bytes, Charsets.UTF_8)).nextValue())

    fun hexify(value: Any?): String =
        stringify(value).toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }

    /**
     * Reads two digits per byte, so hexify(12) gives "3132" and parseHex turns that back into 12.
     * A trailing odd digit is dropped.
     */
    fun parseHex(hex: String): Any? =
        parse(ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() })

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), toJson(v)) } }
        is Collection<*> -> JSONArray().also { a -> value.forEach { a.put(toJson(it)) } }
        is Array<*> -> toJson(value.toList())
        else -> value
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> HashMap<String, Any?>().also { m -> value.keys().forEach { m[it] = fromJson(value.get(it)) } }
        is JSONArray -> ArrayList<Any?>().also { l -> for (i in 0 until value.length()) l.add(fromJson(value.get(i))) }
        else -> value
    }
}
