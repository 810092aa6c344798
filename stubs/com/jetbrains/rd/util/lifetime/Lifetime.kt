// Stand-in for the rd library's lifetimes: a nested lifetime ends with its parent; termination actions run in reverse order.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive = true
    private set

  fun onTermination(action: () -> Unit) {
    val terminated = synchronized(actions) {
      if (isAlive) actions += action
      !isAlive
    }
    if (terminated) action()
  }

  protected fun terminateLifetime() {
    val toRun = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }
}

class LifetimeDefinition(parent: Lifetime? = null) : Lifetime() {
  init {
    parent?.onTermination { terminate() }
  }

  fun terminate() = terminateLifetime()
}

/** Lifetimes one after another: the next one ends the current one. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): LifetimeDefinition {
    current?.terminate()
    return LifetimeDefinition(parent).also { current = it }
  }
}
