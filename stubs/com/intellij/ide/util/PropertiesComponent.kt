// Stand-in for IntelliJ's settings store: a map of values; a missing value falls back to the Java system property of the same key.
package com.intellij.ide.util

import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent private constructor() {
  private val values = ConcurrentHashMap<String, String>()

  /**
   * The system property fallback is not in the platform's store.
   */
  fun getValue(key: String): String? = values[key] ?: System.getProperty(key)

  fun setValue(key: String, value: String?) {
    if (value == null) values.remove(key) else values[key] = value
  }

  fun setValue(key: String, value: Boolean) = setValue(key, value.toString())

  fun getBoolean(key: String, defaultValue: Boolean = false) = getValue(key)?.toBoolean() ?: defaultValue

  fun getInt(key: String, defaultValue: Int) = getValue(key)?.toIntOrNull() ?: defaultValue

  companion object {
    private val instance = PropertiesComponent()

    @JvmStatic
    fun getInstance() = instance
  }
}
