// Stand-in for the IntelliJ clipboard manager: the system clipboard, or an own one when headless.
package com.intellij.openapi.ide

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
  private val clipboard = if (GraphicsEnvironment.isHeadless()) Clipboard("sandbox") else Toolkit.getDefaultToolkit().systemClipboard

  /**
   * Sets the clipboard only; IntelliJ also adds it to paste history.
   */
  fun setContents(content: Transferable) = clipboard.setContents(content, null)

  @Suppress("UNCHECKED_CAST")
  fun <T> getContents(flavor: DataFlavor): T? = runCatching { clipboard.getData(flavor) as T }.getOrNull()

  companion object {
    private val instance = CopyPasteManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
