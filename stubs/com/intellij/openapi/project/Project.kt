// Stand-in for the IntelliJ project: a named container of project services.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

class Project(val name: String) : ComponentManager("project") {
  override fun argument(type: Class<*>): Any = if (type == Project::class.java) this else super.argument(type)

  override fun toString() = "Project($name)"
}

/** Marks an action that may run while indexes are built. */
interface DumbAware
