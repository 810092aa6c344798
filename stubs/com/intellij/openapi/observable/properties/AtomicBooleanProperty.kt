// Stand-in for IntelliJ's observable properties: a boolean whose listeners hear each change.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList

class AtomicBooleanProperty(initial: Boolean) {
  @Volatile
  private var value = initial
  private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

  fun get() = value

  fun set(newValue: Boolean) {
    value = newValue
    listeners.forEach { it(newValue) }
  }

  fun afterChange(listener: (Boolean) -> Unit) {
    listeners += listener
  }
}
