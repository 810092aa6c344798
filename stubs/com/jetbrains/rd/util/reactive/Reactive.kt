// Stand-in for the rd library's reactive properties and viewable maps: a viewed entry lives until it is removed or replaced.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.AbstractMap
import java.util.concurrent.CopyOnWriteArrayList

open class Property<T>(initial: T) {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  @Volatile
  var value: T = initial
    private set

  fun set(newValue: T) {
    if (newValue == value) return
    value = newValue
    handlers.forEach { it(newValue) }
  }

  /** Calls [handler] with the current value now and with each new value while [lifetime] lasts. */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
    handler(value)
  }
}

class OptProperty<T>(initial: T) : Property<T>(initial)

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.set(it) }

interface IViewableMap<K, V> : MutableMap<K, V> {
  /** Calls [handler] for each entry, now and when added, with a lifetime that ends when the entry goes. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit)
}

class ViewableMap<K, V> private constructor(private val map: LinkedHashMap<K, V>) : IViewableMap<K, V>, MutableMap<K, V> by map {
  constructor() : this(LinkedHashMap())

  private inner class Viewer(val lifetime: Lifetime, val handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    private val entries = HashMap<K, LifetimeDefinition>()

    fun start(key: K, value: V) {
      val entryLifetime = LifetimeDefinition(lifetime)
      entries[key] = entryLifetime
      handler(entryLifetime, AbstractMap.SimpleImmutableEntry(key, value))
    }

    fun end(key: K) = entries.remove(key)?.terminate()
  }

  private val viewers = CopyOnWriteArrayList<Viewer>()

  override fun put(key: K, value: V): V? {
    val existed = map.containsKey(key)
    val old = map.put(key, value)
    if (existed && old == value) return old
    viewers.forEach {
      it.end(key)
      it.start(key, value)
    }
    return old
  }

  override fun remove(key: K): V? {
    if (!map.containsKey(key)) return null
    val old = map.remove(key)
    viewers.forEach { it.end(key) }
    return old
  }

  override fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val viewer = Viewer(lifetime, handler)
    viewers += viewer
    lifetime.onTermination { viewers -= viewer }
    map.entries.toList().forEach { viewer.start(it.key, it.value) }
  }
}

/** Keeps [target] holding the [transform] of each entry of this map. */
fun <K, V, R> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: MutableMap<K, R>, transform: (V) -> R) =
  view(lifetime) { entryLifetime, entry ->
    target[entry.key] = transform(entry.value)
    entryLifetime.onTermination { target.remove(entry.key) }
  }
