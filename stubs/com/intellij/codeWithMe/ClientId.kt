// Stand-in for IntelliJ's client id: names the host or a guest of a Code With Me session.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  override fun toString() = value

  companion object {
    val localId = ClientId("Host")
  }
}
