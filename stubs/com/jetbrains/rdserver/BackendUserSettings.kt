// Stand-in for the Code With Me host's user settings: the host's user name is the system user's.
package com.jetbrains.rdserver

object BackendUserSettings {
  val hostUserName: String get() = System.getProperty("user.name")
}
