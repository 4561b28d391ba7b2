// Stand-in for the app runtime's library io.dcloud.uts, which no registry serves:
// only the members that the plug-in calls, each doing the real work, run on the caller's thread.
package io.dcloud.uts

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

open class UTSObject

open class UTSJSONObject : UTSObject() {
	open fun get(key: String): Any? = javaClass.getDeclaredField(key).apply { isAccessible = true }.get(this)
}

open class UTSArray<E> : ArrayList<E>() {
	val length: Int get() = size
	fun push(vararg items: E): Int { addAll(items); return size }
	fun every(test: (E) -> Boolean): Boolean = all(test)
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

class Map<K, V> : LinkedHashMap<K, V>() {
	fun set(key: K, value: V): Map<K, V> { put(key, value); return this }
}

object Math {
	fun min(a: Number, b: Number): Number = if (a <= b) a else b
}

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun String.split(separator: String): UTSArray<String> = _uA(*split(separator, ignoreCase = false).toTypedArray())

fun <T> resolveUTSValueIterator(value: Iterable<T>): Iterable<T> = value

/**
 * Handlers on a promise that has already settled run at once, inside then or catch, on the
 * caller's thread; a JavaScript Promise always runs them later, as a microtask.
 */
open class UTSPromise<T>(executor: (resolve: (Any?) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	private var state = 0 // 0 pending, 1 fulfilled, 2 rejected
	private var value: Any? = null
	private val waiting = mutableListOf<() -> Unit>()

	init {
		try { executor({ settle(1, it) }, { settle(2, it) }) } catch (e: Throwable) { settle(2, e) }
	}

	private fun settle(s: Int, v: Any?) {
		if (state != 0) return
		if (s == 1 && v is UTSPromise<*>) return v.on({ settle(1, it) }, { settle(2, it) })
		state = s; value = v
		waiting.forEach { it() }; waiting.clear()
	}

	internal fun on(fulfilled: (Any?) -> Unit, rejected: (Any?) -> Unit) {
		val run = { if (state == 1) fulfilled(value) else rejected(value) }
		if (state == 0) waiting.add(run) else run()
	}

	@Suppress("UNCHECKED_CAST")
	fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = UTSPromise { resolve, reject -> on({ try { resolve(onFulfilled(it as T)) } catch (e: Throwable) { reject(e) } }, reject) }

	fun catch(onRejected: () -> Unit): UTSPromise<T> = UTSPromise { resolve, _ -> on(resolve) { resolve(onRejected()) } }

	companion object {
		fun all(list: UTSArray<*>): UTSPromise<UTSArray<Any?>> = UTSPromise { resolve, reject ->
			val out = _uA<Any?>(*arrayOfNulls<Any>(list.size))
			var left = list.size
			if (left == 0) resolve(out)
			list.forEachIndexed { i, item ->
				UTSPromise<Any?> { r, _ -> r(item) }.on({ out[i] = it; if (--left == 0) resolve(out) }, reject)
			}
		}
	}
}

fun <T> wrapUTSPromise(block: suspend () -> Any?): UTSPromise<T> = UTSPromise { resolve, reject ->
	block.startCoroutine(Continuation(EmptyCoroutineContext) { it.fold(resolve, reject) })
}

@Suppress("UNCHECKED_CAST")
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = CompletableDeferred<T>().also { d ->
	on({ d.complete(it as T) }, { d.completeExceptionally(it as? Throwable ?: Exception("$it")) })
}
