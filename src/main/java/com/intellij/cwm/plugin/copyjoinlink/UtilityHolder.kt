/*
 * Declares a memberless class whose only constructor is private.
 */
package com.intellij.cwm.plugin.copyjoinlink

class UtilityHolder private constructor()
