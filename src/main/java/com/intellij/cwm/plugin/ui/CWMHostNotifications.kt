/*
 * Maps each host notification to its string display id.
 */
package com.intellij.cwm.plugin.ui

object CWMHostNotifications {
  enum class DisplayId(val value: String) {
    COPY_JOIN_LINK_COPIED("cwm.copy.join.link.copied"),
    FOLLOWING_RETARGETED("cwm.following.retargeted"),
  }
}
