/*
 * Keeps each guest's permissions. A client id gets the defaultModel current at its first lookup
 * and keeps that model afterwards. Assigning a new default notifies the listeners, each registered
 * for a lifetime. toStatisticsData turns a model into sorted lower-case permission names.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class CwmPermission { EDIT_FILES, TERMINAL, RUN }

/** What a guest may do. */
data class CwmPermissionModel(val permissions: Set<CwmPermission>)

/**
 * For example, {RUN, EDIT_FILES} gives [edit_files, run].
 */
fun CwmPermissionModel.toStatisticsData(): List<String> = permissions.map { it.name.lowercase() }.sorted()

/** The guests' permissions: each guest gets the default model when it first asks. */
class CwmSharedPermissionManager {
  private val listeners = CopyOnWriteArrayList<SharedPermissionManagerListener>()
  private val clientModels = ConcurrentHashMap<ClientId, CwmPermissionModel>()

  /** The model of guests yet to come. */
  var defaultModel = CwmPermissionModel(emptySet())
    set(value) {
      field = value
      // Every assignment notifies the listeners, even one of an equal model. Models already handed
      // to guests are left as they were.
      listeners.forEach { it.permissionsChanged() }
    }

  // getOrPut on the concurrent map keeps a stored model, so a later default never reaches a guest
  // already looked up.
  fun getClientPermissionModel(session: ClientProjectSession): CwmPermissionModel = clientModels.getOrPut(session.clientId) { defaultModel }

  fun addListener(lifetime: Lifetime, listener: SharedPermissionManagerListener) {
    listeners += listener
    // The listener is removed when its lifetime ends. The copy-on-write list lets notification
    // iterate while listeners are added or removed.
    lifetime.onTermination { listeners -= listener }
  }

  companion object {
    fun getInstance(project: Project): CwmSharedPermissionManager = project.service()
  }
}
