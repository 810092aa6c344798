// Stand-in for IntelliJ's application info: this sandbox is a release build, not an EAP one.
package com.intellij.openapi.application.impl

class ApplicationInfoImpl private constructor(val isEAP: Boolean) {
  companion object {
    @JvmStatic
    fun getShadowInstance() = ApplicationInfoImpl(false)
  }
}
