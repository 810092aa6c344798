/*
 * Builds the host's popup for starting and running a shared session of the project. It has a
 * permissions combo box beside a button that either starts the session or copies the join link, a
 * red button that ends the session, and a bottom pane. While a session is enabled the bottom pane
 * shows the user list; otherwise it shows an info text and a link. The button moves between start,
 * starting, copied and copy-link looks, driven by userManager.sessionEnabled and
 * sessionEnabledProperty. Every label and client-property key comes from decodeString, which reads
 * a table the companion fills once at class load.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.clientId
import com.intellij.cwm.plugin.copyjoinlink.CopyJoinLinkAction
import com.intellij.cwm.plugin.copyjoinlink.ProjectSessionService
import com.intellij.cwm.plugin.copyjoinlink.SessionStarters
import com.intellij.cwm.plugin.copyjoinlink.SessionTerminator
import com.intellij.cwm.plugin.options.CodeWithMeEnterpriseConfiguration
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.SpinningProgressIcon
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlin.time.Duration.Companion.milliseconds

/**
 * Host variant of the start-session popup. It relies on the inherited lifetime, userManager,
 * myUserList and sessionEnabledProperty, so the listeners and coroutines registered here are all
 * bound to that lifetime.
 */
class CWMHostStartSessionPopup(
  private val event: AnActionEvent,
  private val project: Project,
) : CWMNewStartSessionPopup(event) {
  override fun beforeShow(): Boolean {
    // Registered before delegating to super.beforeShow. A permission change only repaints the user
    // list, so each row is drawn again against the current permission model.
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })
    return super.beforeShow()
  }

  override fun createMiddlePane(): JComponent {
    // The same combo box goes to the start button, so startSession can disable it while a session
    // is starting.
    val box = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
    return panel {
      createMiddlePane(box, project)
    }.withMinimumWidth(280).apply {
      isOpaque = false
    }
  }

  override fun getCompanyName(): String? =
    ApplicationManager.getApplication().service<CodeWithMeEnterpriseConfiguration>().companyName

  override fun createBottomPane(): JComponent {
    val wrapper = Wrapper()
    // Each sessionEnabled value seen within the lifetime rebuilds the wrapper's content. The
    // wrapper object itself stays the one returned to the popup.
    userManager.sessionEnabled.advise(lifetime) {
      createBottomPane(wrapper, this, it)
    }
    return wrapper
  }

  /**
   * Keeps the base label text but swaps its icon for the icon of the user's permission mode. The
   * !! throws if no project session exists for that user's clientId.
   */
  override fun getUserState(action: RdUserActionGroup): Pair<String, Icon?> {
    val manager = CwmSharedPermissionManager.getInstance(project)
    val clientPermissionModel = manager.getClientPermissionModel(
      ClientSessionsManager.getProjectSession(project, action.user.clientId)!!)
    return super.getUserState(action).first to CWMHostPopupHandlerNewUI.toMode(clientPermissionModel).icon
  }

  /**
   * The click handler reads sessionEnabled at click time. If a session is running, it copies the
   * link and plays the copied animation; otherwise it starts a session.
   */
  private fun Row.createStartLinkButton(combobox: ComboBox<Any>): Cell<JButton> = button("") {
    val button = it.source as JButton
    if (userManager.sessionEnabled.value) {
      CopyJoinLinkAction.copyJoinLink(project)
      showLinkCopiedAnimation(button)
    }
    else {
      startSession(button, combobox)
    }
  }.applyToComponent {
    // The first look follows the current state. Afterwards only a switch to disabled is handled
    // here, resetting the start look; startSession's callback covers the way into the copied look.
    if (userManager.sessionEnabled.value) {
      setCopyLink(this)
    }
    else {
      setStartSession(this)
    }
    sessionEnabledProperty.afterChange { enabled ->
      if (!enabled) {
        setStartSession(this)
      }
    }
    isFocusable = false
  }.align(AlignX.FILL)

  /**
   * The combo box stays disabled until the second lambda passed to SessionStarters.current.start
   * runs. That lambda also shows the copied animation. If it never runs, the combo box remains
   * disabled.
   */
  private fun startSession(button: JButton, combobox: ComboBox<Any>) {
    combobox.isEnabled = false
    setSessionStarting(button)
    SessionStarters.current.start(project, false, {
      ProjectSessionService.getProject(project).startSession()
    }, {
      showLinkCopiedAnimation(button)
      combobox.isEnabled = true
    })
  }

  /**
   * Shows the copied look for 800 ms and then the copy-link look. The coroutine runs on the EDT
   * and belongs to the popup lifetime, so it is dropped if that lifetime ends first.
   */
  private fun showLinkCopiedAnimation(button: JButton) {
    setLinkCopied(button)
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      setCopyLink(button)
    }
  }

  /**
   * Enables the button, removes its icon and sets three client properties to the green background
   * and foreground colours. The default style flag is cleared.
   */
  private fun setLinkCopied(button: JButton) {
    val decodeKey = 56146311516389L.toInt()
    with(button) {
      isEnabled = true
      icon = null
      text = CodeWithMeBackendBundle.message(decodeString(-1795945449, 1795937764, decodeKey))
      putClientProperty(decodeString(-1795945452, 1795922968, decodeKey), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
      putClientProperty(decodeString(-1795945451, 1795941714, decodeKey), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
      putClientProperty(decodeString(-1795945446, -1795919122, decodeKey), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * Restores the invite icon and sets the same three client properties back to null, undoing the
   * copied look.
   */
  private fun setCopyLink(button: JButton) {
    val decodeKey = 117302157814886L.toInt()
    with(button) {
      isEnabled = true
      icon = AllIcons.CodeWithMe.CwmInvite
      text = CodeWithMeBackendBundle.message(decodeString(-1988972392, 1988961641, decodeKey))
      putClientProperty(decodeString(-1988972389, -1988976825, decodeKey), null)
      putClientProperty(decodeString(-1988972390, -1988980885, decodeKey), null)
      putClientProperty(decodeString(-1988972387, -1988966782, decodeKey), null)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * Disabled with a spinning icon while starting, with the colour properties cleared, so a second
   * click cannot start another session.
   */
  private fun setSessionStarting(button: JButton) {
    val decodeKey = 121251541864213L.toInt()
    with(button) {
      isEnabled = false
      icon = SpinningProgressIcon()
      text = CodeWithMeBackendBundle.message(decodeString(320132079, 320117966, decodeKey))
      putClientProperty(decodeString(320132072, 320142388, decodeKey), null)
      putClientProperty(decodeString(320132073, 320138264, decodeKey), null)
      putClientProperty(decodeString(320132078, 320120305, decodeKey), null)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * The start look leaves the button disabled with a tooltip and marks it with the default button
   * style. EnableStartSessionJob receives the same label and button and is launched on the popup
   * lifetime.
   */
  private fun setStartSession(button: JButton) {
    val decodeKey = 93434054096083L.toInt()
    with(button) {
      val text = CodeWithMeBackendBundle.message(decodeString(1335535658, -1335530423, decodeKey))
      setText(text)
      lifetime.launch(action = EnableStartSessionJob(text, button))
      isEnabled = false
      toolTipText = CodeWithMeBackendBundle.message(decodeString(1335535659, 1335533406, decodeKey))
      icon = null
      putClientProperty(decodeString(1335535662, 1335527410, decodeKey), null)
      putClientProperty(decodeString(1335535663, 1335531486, decodeKey), null)
      putClientProperty(decodeString(1335535656, 1335549495, decodeKey), null)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    }
  }

  /**
   * Three rows: combo box and start button, the red terminate button, and a separator.
   */
  private fun Panel.createMiddlePane(combobox: ComboBox<Any>, project: Project) {
    row {
      cell(combobox).align(AlignX.LEFT).customize(UnscaledGaps(6, 20, 6, 12)).applyToComponent { isOpaque = false }
      createStartLinkButton(combobox).customize(UnscaledGaps(6, 0, 6, 20))
    }
    row {
      createRedButton(CodeWithMeBackendBundle.message(decodeString(-536418187, 536419632, 68010270717073L.toInt()))) {
        SessionTerminator.terminateSession(project)
      }.customize(UnscaledGaps(6, 20, 6, 20))
    }
    row {
      // The separator is visible only while sessionEnabledProperty is true, which is also when the
      // bottom pane holds the user list.
      cell(CWMNewStartSessionPopup.createSeparator(ListSeparator(), false)).align(Align.FILL).customize(UnscaledGaps(4, 0, 0, 0)).visibleIf(sessionEnabledProperty)
    }
  }

  /**
   * When disabled, a new info panel is built on each call; when enabled, the shared myUserList is
   * shown. Repacking runs only for a visible popup, so its size follows the new content.
   */
  private fun createBottomPane(panel: Wrapper, popup: CWMHostStartSessionPopup, enabled: Boolean) {
    if (!enabled) {
      val component = panel {
        createBottomPaneContent(this)
      }.apply {
        isOpaque = false
      }
      panel.setContent(component)
    }
    else {
      panel.setContent(myUserList)
    }
    if (popup.isVisible) {
      popup.pack(true, true)
    }
  }

  private fun createBottomPaneContent(panel: Panel) {
    panel.row {
      val decodeKey = 54639147201413L.toInt()
      val settings = ApplicationManager.getApplication().service<CodeWithMeSystemSettings>()
      // The message depends on the session-enabled system setting. The second argument limits the
      // text to 30 columns, so long messages wrap.
      text(if (settings.isCodeWithMeEnabled.value) CodeWithMeBackendBundle.message(decodeString(-1426739349, -1426747948, decodeKey))
           else CodeWithMeBackendBundle.message(decodeString(-1426739352, 1426728012, decodeKey)), 30)
        .applyToComponent {
          foreground = UIUtil.getLabelInfoForeground()
        }
        .customize(UnscaledGaps(4, 20, 0, 20))
    }
    panel.row {
      val linkLabel = LinkLabel<Unit>(CodeWithMeCommonBundle.message(decodeString(17293418, 17296494, 122518254386305L.toInt())),
                                      AllIcons.Ide.External_link_arrow) { _, _ ->
        BrowserUtil.browse(CodeWithMeCommonBundle.message(decodeString(330983749, 330963324, 44178364593577L.toInt())))
      }
      // Text on the left puts the external-link arrow after the label.
      linkLabel.horizontalTextPosition = SwingConstants.LEFT
      cell(linkLabel).customize(UnscaledGaps(6, 20, 8, 20))
    }
  }

  private companion object {
    /**
     * Seven masks, cycled by character index within each chunk: index 8 uses mask 1.
     */
    private val UNPACK_MASKS = intArrayOf(115, 2, 104, 98, 13, 41, 48)

    /**
     * 256 entries, indexed by the low byte of an encoded string's first character, giving that
     * string's key shift.
     */
    private val KEY_TABLE = intArrayOf(
      225, 230, 11, 12, 191, 186, 178, 59, 174, 137,
      103, 99, 179, 194, 110, 78, 167, 123, 145, 26,
      202, 71, 185, 23, 64, 206, 152, 159, 222, 166,
      197, 160, 105, 217, 40, 126, 70, 107, 90, 16,
      30, 62, 199, 164, 150, 119, 144, 208, 134, 153,
      63, 37, 200, 19, 148, 209, 2, 171, 113, 245,
      21, 20, 122, 29, 15, 127, 5, 7, 82, 192,
      80, 248, 244, 207, 201, 173, 156, 101, 129, 198,
      75, 68, 124, 252, 89, 93, 239, 0, 195, 42,
      143, 211, 48, 203, 94, 177, 125, 45, 215, 147,
      74, 132, 9, 138, 28, 170, 36, 58, 242, 65,
      61, 187, 183, 139, 54, 67, 33, 39, 135, 50,
      85, 108, 73, 165, 213, 181, 169, 69, 35, 243,
      72, 88, 10, 251, 254, 226, 229, 175, 44, 235,
      27, 142, 60, 51, 214, 140, 184, 205, 149, 86,
      17, 210, 136, 133, 92, 130, 220, 154, 32, 151,
      77, 13, 115, 114, 3, 196, 98, 24, 53, 141,
      109, 31, 18, 8, 46, 56, 14, 38, 221, 227,
      231, 189, 161, 55, 180, 102, 91, 216, 49, 158,
      22, 204, 253, 97, 228, 249, 117, 250, 6, 1,
      172, 241, 255, 224, 52, 218, 188, 131, 162, 118,
      120, 76, 83, 176, 95, 25, 223, 234, 240, 79,
      96, 41, 4, 163, 246, 47, 168, 66, 112, 247,
      193, 100, 81, 212, 128, 190, 238, 84, 219, 111,
      104, 182, 233, 116, 155, 121, 106, 236, 57, 87,
      237, 146, 34, 232, 157, 43,
    )

    /**
     * Holds the unpacked, still-encoded strings, in the order unpack produced them.
     */
    private val encodedStrings: Array<String?>

    init {
      // count is shared by both unpack calls, so the second blob's strings follow the first's.
      // More than 32 chunks in total would overflow the array.
      val strings = arrayOfNulls<String>(32)
      var count = 0

      // Each blob is a run of chunks; every chunk after the first is prefixed by its length.
      fun unpack(blob: String, firstLength: Int, key: Int) {
        // Example: with firstLength 10, characters 0 to 9 form the first chunk. The character at
        // position 10 then gives the next chunk's length. Each character is XORed with key xor
        // UNPACK_MASKS[i % 7], restarting i at 0 for every chunk.
        var length = firstLength
        var position = 0
        while (true) {
          val chars = blob.substring(position, position + length).toCharArray()
          for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor UNPACK_MASKS[i % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += length
          // Stops once position reaches the end. A length prefix pointing past the end makes
          // substring throw.
          if (position >= blob.length) return
          length = blob[position].code
          position++
        }
      }

      unpack("?O\")E`f\$V=\u0001\$\u0001-\u0001*\u0001S\u0012\u0007%\u0016\u0083ý+(V)é\u0082\u001aúüÜÚ,ó\u0017\u0008ÀÛî~\u0087`\u00a0c2©Ê\u0092\u0016J%\u0009\u0093k:\u0011V\u001f\u0013'\u0090>äÂÆ÷\u0088\u00919ækJÌ?d\u000cé¸\u0011CU²\\SÑÅjÁo2ú½ñ\u000c}¾\u0010?Ó\u0011]\u001dð4\"¬\u0097æ\u0008)¸V\u0096\u0017\u000cC[\u009en\u0089ba#\u000a¡Í\u0093öj9\u000d\u0010ëJ\u0001X\u001d\u0013\u0011Bø¾\u001a\u008dìáò\u0014\u008aÎÇx\u008eò:;~\u0011N±\u0013ÀgBC\u0018\u0011!(3þÈdZ³\u0017ý\u0013IE\u0016óUR\u008a\u0088cÏÑèjc~\u0098íåÓÔ÷\u0014Kk\u009fJÌ\u0012\u000enð\u001d\u001e0\u001e´±V 6Ü#\u0015d°\\\u0016\u0018\u001f±\u0091ö\$\"\\¡\u001c\u001f©ÚS\u0007-Q\u0001K\u0001p\u0001%\u0013Ðþìø¢DÃ¤IJ+O§\\f\u009f\u0014\u0009\u0002\u0001+\u0001P\u0001Y\u0001F\u0001O\u000cÀ\u008f6Ä5È\u0018Ml\$N«\u000d\u001aHm<^Ör½Åd\u0011mh\u000dý\u0016\u009ce´\u000d#Tséí\u000eÅ\u000e_JÈî>|rzY,©¡x²\u0001T\u0001]", 10, 102)
      // A two-character blob with firstLength 2 yields one chunk and returns at once, because
      // position 2 reaches the blob length 2.
      unpack("V8", 2, 106)
      encodedStrings = strings
    }

    /**
     * Cache parallel to encodedStrings, filled lazily by decodeString.
     */
    private val decodedStrings = arrayOfNulls<String>(32)

    /** Decodes one of the encrypted string constants, caching the result. */
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of id xor key xor 0x1cf7. For example, an id xor key of 0x1cf5
      // gives slot 2. A slot at 32 or above throws, as does an empty slot through the !!.
      val index = (id xor key xor 0x1cf7) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The first character's low byte selects the shift from KEY_TABLE. That character is also
      // decoded in the loop below.
      val shift = KEY_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // The even-position key starts as the low byte of seed xor key minus the shift, wrapped into
      // 0..255. For example, a low byte of 10 with shift 30 gives -20, then 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key uses the second byte of seed xor key in the same way.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Characters at even and odd positions use separate keys. After each character, its key is
      // rotated right by three bits within a byte and XORed with the decoded character: 0x01
      // rotates to 0x20. Each key depends on the characters before it, so decoding must run in
      // order.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls with the same slot return this instance without
      // decoding again.
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }
}
