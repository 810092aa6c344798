// Stand-in for Code With Me's user utilities: the moniker a user is shown by.
package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.platform.codeWithMe.wire.user.UserToken

fun UserToken.getUserMoniker(): String = name
