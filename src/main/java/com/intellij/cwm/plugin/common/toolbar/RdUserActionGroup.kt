/*
 * Represents one guest as an action named after them. Performing it flips whether the host follows
 * that guest, through the project's follow-me manager, with the local client id standing for the
 * host.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.clientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.codeWithMe.model.RdUserModel

/** A guest in the popup's list: performing it toggles the host following the guest. */
class RdUserActionGroup(val user: RdUserModel) : AnAction(user.name) {
  override fun actionPerformed(e: AnActionEvent) {
    // When the event has no project, the action does nothing.
    val manager = FollowMeManager.getInstance(e.project ?: return)
    if (manager.isHostFollowingClient(user.clientId)) manager.unregisterFollower(ClientId.localId)
    else manager.registerFollower(ClientId.localId, user.clientId)
  }
}
