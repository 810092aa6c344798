/*
 * Looks up a message in the backend resource bundle by key and fills its placeholders with
 * MessageFormat.
 */
package com.intellij.cwm.plugin

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMeBackendBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeBackendBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
