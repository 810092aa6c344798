// Stand-in for the rd platform's base of services that own a lifetime; no member is called.
package com.jetbrains.rd.platform.util.idea

abstract class LifetimedService
