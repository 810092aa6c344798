/*
 * Resolves the ProjectAuthService instance registered for a given project through the platform's
 * project-level service lookup.
 */
package com.intellij.cwm.plugin.auth

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

object ProjectServiceLocator {
  fun getInstance(project: Project): ProjectAuthService = project.service<ProjectAuthService>()
}
