// Stand-in for the Code With Me host's listener of guest permission changes.
package com.jetbrains.rdserver.permissions

interface SharedPermissionManagerListener {
  fun permissionsChanged()
}
