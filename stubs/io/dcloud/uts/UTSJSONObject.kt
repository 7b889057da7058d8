// Stand-in for the host app runtime's io.dcloud.uts types; the runtime itself is not served.
package io.dcloud.uts

/** String keys to values, in insertion order. */
open class UTSJSONObject {
	val map = LinkedHashMap<String, Any?>()

	fun getString(key: String): String? = map[key] as? String

	fun getNumber(key: String): Number? = map[key] as? Number

	/** The value at a key; a dotted path walks into nested objects. */
	fun resolveKeyPath(path: String): Any? =
		path.split('.').fold(this as Any?) { value, key -> (value as? UTSJSONObject)?.map?.get(key) }

	operator fun set(key: String, value: Any?) {
		map[key] = value
	}

	companion object {
		/** Copies each source's keys into target and returns target, as Object.assign does. */
		fun assign(target: UTSJSONObject, vararg sources: UTSJSONObject): UTSJSONObject {
			sources.forEach { target.map.putAll(it.map) }
			return target
		}
	}
}

open class UTSArray<E> : ArrayList<E>() {
	val length: Number get() = size

	operator fun get(index: Number): E = get(index.toInt())

	fun push(vararg items: E): Number {
		addAll(items)
		return size
	}

	fun includes(item: E): Boolean = contains(item)
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().apply { map.putAll(pairs) }

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = when (this) {
	is Int -> this + 1
	is Long -> this + 1
	else -> toDouble() + 1
}

fun numberEquals(a: Number?, b: Number?): Boolean = a != null && b != null && a.toDouble() == b.toDouble()

object console {
	fun log(vararg values: Any?) = println(values.joinToString(" "))
}

/** The host's wrapper of a script function. */
abstract class UTSCallback {
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?)
}
