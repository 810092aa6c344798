/*
 * Keeps a per-project flag for whether a session runs. It derives the guest list from the
 * follow-me manager's connected users, leaving out the local host, and rebuilds that list on every
 * read.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property

/** The guests of the project's session and whether a session runs. */
class UserManager(private val project: Project) {
  val sessionEnabled = Property(false)

  /** The connected guests. */
  val users: List<RdUserModel>
    get() = FollowMeManager.getInstance(project).getConnectedUsers().filterKeys { it != ClientId.localId }.values.map { it.user }

  companion object {
    /**
     * A project service, so each project has its own flag and list.
     */
    fun getInstance(project: Project): UserManager = project.service()
  }
}
