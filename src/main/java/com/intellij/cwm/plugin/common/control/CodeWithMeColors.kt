package com.intellij.cwm.plugin.common.control

object CodeWithMeColors {
  private const val BUCKETS = 8

  /** The user's colour bucket: one from the name, or the next free one when it is taken; when all are, the one from the name. */
  fun calculateColorBucketForUser(userName: String, occupiedBuckets: List<Int>): Int {
    // floorMod keeps a negative hash in 0..7: -3 gives 5, where % gives -3.
    val preferred = Math.floorMod(userName.hashCode(), BUCKETS)
    return (0 until BUCKETS).map { (preferred + it) % BUCKETS }.firstOrNull { it !in occupiedBuckets } ?: preferred
  }
}
