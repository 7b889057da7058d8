// Stand-in for the host app runtime's JSON object; the syntax itself is org.json's.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

object JSON {
	fun stringify(value: Any?): String = when (val json = toJson(value)) {
		is String -> JSONObject.quote(json)
		is Number -> JSONObject.numberToString(json)
		else -> json.toString()
	}

	fun <T> parse(text: String): T? = try {
		@Suppress("UNCHECKED_CAST")
		fromJson(JSONTokener(text).nextValue()) as T?
	} catch (e: JSONException) {
		null
	}

	fun parseObject(text: String): UTSJSONObject? = parse<Any>(text) as? UTSJSONObject

	private fun toJson(value: Any?): Any? = when (value) {
		null -> JSONObject.NULL
		is UTSJSONObject -> JSONObject().also { json -> value.map.forEach { (key, item) -> json.put(key, toJson(item)) } }
		is List<*> -> JSONArray().also { json -> value.forEach { json.put(toJson(it)) } }
		else -> value
	}

	private fun fromJson(json: Any?): Any? = when (json) {
		JSONObject.NULL -> null
		is JSONObject -> UTSJSONObject().also { value -> json.keys().forEach { value[it] = fromJson(json.get(it)) } }
		is JSONArray -> UTSArray<Any?>().also { value -> for (i in 0 until json.length()) value.add(fromJson(json.get(i))) }
		else -> json
	}
}
