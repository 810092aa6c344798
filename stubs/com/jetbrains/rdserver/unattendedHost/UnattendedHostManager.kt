// Stand-in for the Code With Me unattended host manager: the sandbox host is attended.
package com.jetbrains.rdserver.unattendedHost

class UnattendedHostManager private constructor() {
  val isUnattendedMode = false

  companion object {
    private val instance = UnattendedHostManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
