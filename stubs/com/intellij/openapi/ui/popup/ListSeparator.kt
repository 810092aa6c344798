// Stand-in for IntelliJ's list separator: a separator with an optional caption.
package com.intellij.openapi.ui.popup

class ListSeparator(val text: String? = null)
