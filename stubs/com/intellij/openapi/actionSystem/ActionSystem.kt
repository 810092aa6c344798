// Stand-in for the IntelliJ action system: actions, events, data contexts, and the action manager over plugin.xml's actions.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.components.PluginXml
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class ActionUpdateThread { BGT, EDT }

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class Presentation(var text: String? = null) {
  var isEnabled = true
  var isVisible = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) {
      isEnabled = value
      isVisible = value
    }
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String) {
  val project: Project? get() = dataContext.getData(PROJECT) as? Project

  companion object {
    const val PROJECT = "project"
    const val CONTEXT_COMPONENT = "contextComponent"

    @JvmStatic
    fun createFromDataContext(place: String, presentation: Presentation, dataContext: DataContext) =
      AnActionEvent(dataContext, presentation, place)
  }
}

abstract class AnAction(text: String? = null) {
  val templatePresentation = Presentation(text)

  open fun getActionUpdateThread() = ActionUpdateThread.BGT

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)
}

class ActionManager private constructor() {
  private val actions = LinkedHashMap<String, AnAction>()

  init {
    for (declaration in PluginXml.elements("action")) {
      val action = Class.forName(declaration.getAttribute("class")).getDeclaredConstructor().newInstance() as AnAction
      action.templatePresentation.text = declaration.getAttribute("text")
      actions[declaration.getAttribute("id")] = action
    }
    // The only action besides plugin.xml's; IntelliJ's manager also holds all the platform's
    // actions.
    actions["Register"] = RegisterAction()
  }

  fun getAction(id: String): AnAction? = actions[id]

  companion object {
    private val manager by lazy { ActionManager() }

    @JvmStatic
    fun getInstance(): ActionManager = manager
  }
}

/** The IDE's own licence registration action: records and logs the product code and message it is given. */
class RegisterAction : AnAction("Register") {
  val requests = CopyOnWriteArrayList<Pair<String?, String?>>()

  override fun actionPerformed(e: AnActionEvent) {
    val request = e.dataContext.getData("register.product-descriptor.code") as String? to e.dataContext.getData("register.message") as String?
    requests += request
    Logger.getInstance(RegisterAction::class.java).info("Register product ${request.first}: ${request.second}")
  }
}
