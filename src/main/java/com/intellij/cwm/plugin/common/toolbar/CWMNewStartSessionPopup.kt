/*
 * Builds a toolbar popup and shows it in a borderless window. show() first calls beforeShow, which
 * copies every connectable user except the host into the guest list model. It then stacks an
 * optional company name, a middle pane and a bottom pane from subclass hooks, and hands the panel
 * to showInWindow, anchored under the component the action came from. One lifetime definition ties
 * the pieces together: the session-flag subscription, the guest-list view and the window all end
 * with it. Losing focus terminates that lifetime, and terminating it disposes the window.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.clientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

/** Shows [content] in an undecorated window below [anchor], or centred without one, until [lifetime] ends or the window loses focus. */
internal fun showInWindow(content: JComponent, anchor: Component?, lifetime: LifetimeDefinition): JDialog? {
  // In a headless environment no window is created; callers keep a null window, so isVisible stays
  // false.
  if (GraphicsEnvironment.isHeadless()) return null
  val window = JDialog(anchor?.let { SwingUtilities.getWindowAncestor(it) }).apply {
    isUndecorated = true
    add(content)
    pack()
    // Without an anchor the dialog is centred on the screen. Otherwise its top-left corner sits
    // just under the anchor's left edge. For example, an anchor at (100, 40) with height 24 puts
    // the dialog at (100, 64).
    if (anchor == null) setLocationRelativeTo(null) else anchor.locationOnScreen.let { setLocation(it.x, it.y + anchor.height) }
    addWindowListener(object : WindowAdapter() {
      // Clicking elsewhere deactivates the window, which ends the lifetime; the termination hook
      // below then closes the window.
      override fun windowDeactivated(e: WindowEvent) = lifetime.terminate()
    })
  }
  // Disposal is posted to the Swing event queue, so it runs on the event thread whichever thread
  // terminates the lifetime.
  lifetime.onTermination { SwingUtilities.invokeLater { window.dispose() } }
  window.isVisible = true
  return window
}

/** The toolbar popup of a Code With Me session: company name, a middle pane and a bottom pane, with the guests. */
abstract class CWMNewStartSessionPopup(private val event: AnActionEvent) {
  /**
   * The event must carry a project, or construction throws a NullPointerException.
   */
  private val project = event.project!!
  private val lifetimeDefinition = LifetimeDefinition()
  val lifetime: Lifetime get() = lifetimeDefinition
  protected val userManager = UserManager.getInstance(project)
  /**
   * Starts from the current session flag and is kept in step by the subscription in init until the
   * lifetime ends.
   */
  val sessionEnabledProperty = AtomicBooleanProperty(userManager.sessionEnabled.value)
  /**
   * Filled by beforeShow and shrunk as each guest's entry ends; it backs myUserList.
   */
  private val guests = DefaultListModel<RdUserActionGroup>()
  private var window: JDialog? = null

  /** The popup's panes, once shown. */
  lateinit var content: JComponent
    private set

  val isVisible: Boolean get() = window?.isVisible == true

  /** The guests; a click toggles the host following one. */
  val myUserList = JList(guests).apply {
    cellRenderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        // Each cell takes its text and icon from getUserState, so a subclass changes the rows by
        // overriding that method.
        val (text, icon) = getUserState(value as RdUserActionGroup)
        this.text = text
        this.icon = icon
        return this
      }
    }
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val index = locationToIndex(e.point)
        // locationToIndex gives -1 on an empty list. A click below the last row maps to the
        // nearest row.
        if (index < 0) return
        guests[index].actionPerformed(event)
        // Repaints so the row text shows the new following state at once.
        repaint()
      }
    })
  }

  init {
    userManager.sessionEnabled.advise(lifetime) { sessionEnabledProperty.set(it) }
  }

  /**
   * Each mirrored guest is removed when its entry's lifetime ends. Returning false stops show()
   * before any pane is built.
   */
  open fun beforeShow(): Boolean {
    FollowMeManager.getInstance(project).connectableUsers.view(lifetime) { userLifetime, entry ->
      if (entry.key == ClientId.localId) return@view
      val action = RdUserActionGroup(entry.value.user)
      guests.addElement(action)
      userLifetime.onTermination { guests.removeElement(action) }
    }
    return true
  }

  abstract fun createMiddlePane(): JComponent

  abstract fun createBottomPane(): JComponent

  open fun getCompanyName(): String? = null

  open fun getUserState(action: RdUserActionGroup): Pair<String, Icon?> {
    val following = FollowMeManager.getInstance(project).isHostFollowingClient(action.user.clientId)
    return CodeWithMeCommonBundle.message(if (following) "user.following" else "user.connected", action.user.name) to null
  }

  /**
   * Makes a full-width button with red text that runs action when clicked.
   */
  fun Row.createRedButton(text: String, action: () -> Unit): Cell<JButton> =
    button(text) { action() }.applyToComponent { foreground = Color(0xDB5C5C) }.align(AlignX.FILL)

  fun show() {
    if (!beforeShow()) return
    content = JPanel(BorderLayout()).apply {
      getCompanyName()?.let { add(JLabel(it).apply { border = EmptyBorder(8, 20, 0, 20) }, BorderLayout.NORTH) }
      add(createMiddlePane(), BorderLayout.CENTER)
      add(createBottomPane(), BorderLayout.SOUTH)
    }
    // The anchor is the context component of the event's data context, when it has one. A null
    // result means headless mode.
    window = showInWindow(content, event.dataContext.getData(AnActionEvent.CONTEXT_COMPONENT) as? Component, lifetimeDefinition)
  }

  /**
   * Both flags are ignored: the window is repacked to its content's preferred size in both
   * directions.
   */
  fun pack(width: Boolean, height: Boolean) {
    window?.pack()
  }

  companion object {
    fun createSeparator(separator: ListSeparator, withCaption: Boolean): JComponent = JPanel(BorderLayout()).apply {
      isOpaque = false
      // The caption label is added only when it is asked for and the separator has text.
      if (withCaption) separator.text?.let { add(JLabel(it), BorderLayout.NORTH) }
      add(JSeparator(), BorderLayout.CENTER)
    }
  }
}
