/*
 * Keeps a per-project registry of users and of who follows whom, held in observable maps that
 * other code can watch. registerUser builds a user model with a color bucket not already taken and
 * the user's properties, and the init-time flow adds a connectable counterpart; when the given
 * lifetime ends, all of it is removed. registerFollower and unregisterFollower edit the follower
 * map, and registerFollower shortens a follow chain by one step and reports that to subclasses;
 * the query methods only read the map. Subclasses supply the thread check that registration,
 * follow edits and the user getters run first. Log and assertion texts come from a packed table in
 * the companion, decoded on demand and cached.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * Base data model for user follow-me mechanics.
 */
@Suppress("UnstableApiUsage")
abstract class FollowMeManager(private val lifetime: Lifetime) {
  /**
   * Holds the message table shared by all instances, so it is unpacked once per class load rather
   * than per manager.
   */
  companion object {
    /** Encoded message texts, unpacked once. */
    private val encodedMessages: Array<String?> = unpackMessages()

    /** Decoded message texts, filled on first use. */
    private val decodedMessages = arrayOfNulls<String>(33)

    /**
     * Receives the registration, removal and follow-change lines that registerUser and the
     * follower methods log.
     */
    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    /**
     * Resolves the project-level service, so the instance returned is whatever concrete subclass
     * is registered for this abstract type.
     */
    fun getInstance(project: Project): FollowMeManager = project.service()

    /** Unpacks the length-prefixed, XOR-masked message table. */
    private fun unpackMessages(): Array<String?> {
      // Capacity is fixed at 33, so the packed data must not hold more records than that, or the
      // store into messages fails with an index error.
      val messages = arrayOfNulls<String>(33)
      var count = 0
      // Each triple is packed data, the length of its first record and a seed. The first record
      // has no prefix, and every later record is preceded by one char holding its length. With a
      // first length of 8, chars 0 to 7 form record 0, char 8 holds the next length L, and chars 9
      // to 8+L follow.
      for ((data, firstLength, seed) in listOf(Triple("h\u007fzI\u0014E\u000as\u0001s\u0001z\u0001}\u001cÌe\u001d-º\u0016}©ÀcÉ\u0018\u0082Ók¡W\u009bA5\u00ad\u0099Þ¥\u0099\u001c&6\u0011\u0003B\u0001\u0006(\u0016\u0000E¿îð°¯Õ\u0095@·\u0011ËTÓ)gïKô2æ,\u0006Þ>G\u0094\u0092\u0001\u0019\u0016\u0008\u0014¸\u009b°+\u0004\u0083É%\u000föXëbêx\u000e|´²ý\u0001o!øJ¦PsR|¬ÐÝå\u0007½\u0091\u0005t!W=w\u00919\u0083fÖZ¸\u001c¥\u00139Ì³\u0001y\u0001\u0000\u001b4\u008e\u0002PY³\u0013\u0018RÑsh\u0014;K\u009aù+ms\u0080V\u009c¥Ò\u009f6\u0009U×Vú´/SS#\u0011m\u0090\u0007±ýü\u0018\u0096Xªa\u008fw\u000fr²4\u000a\u000cyÔ\u0007\u0084\u0088{ïÅÙ\u0011T\u009c 0\u0019Ì\u0084\u0090Ëj\u0013\u00979\u000c»Ò\u000d\u0001r\u000b\u007fEh\u008a;Y\u0094²9ñ\u0093\u0011\u008f\u008a[òv\u0094i\u009bv\u000b¤»Ï\u0089ebÖ\u0012JÃ\u0007ä\u009a\u00885\u0004\\\u0010.4Íu Ví\u0007\u0001\u000e\u0001\u0011\u0001\u0018\u0001#\u0001n\u0001q\u0001x\u0018fºHÖ\u0010i(Fe\u009d\u0095áÜ\u0000Ï³\u001f¨k{¼8wÑ\u0013ÛQè\u0002¶\u0006Sÿ\u0001ib\u0085CP0§wó\u0005\u0011Ìä3?{-È¬Bí\"g\u001f\u0012\u007f\u0011\u0095", 8, 80), Triple("<+&\u0015H\u0019N7\"!,s ", 13, 120))) {
        var length = firstLength
        // Starts at -1 so that the increment at the top of the loop lands on 0 for the first
        // record and steps over the length char for each later one.
        var index = -1
        while (true) {
          index++
          val chars = data.substring(index, index + length).toCharArray()
          var position = 0
          do {
            // Masks repeat in a cycle of seven positions and each is combined with the record's
            // seed, so equal plain chars at different positions encode differently.
            val mask = when (position % 7) {
              0 -> 18
              1 -> 4
              2 -> 6
              3 -> 52
              4 -> 106
              5 -> 58
              else -> 106
            }
            chars[position] = (chars[position].code xor (seed xor mask)).toChar()
            position++
          } while (position < chars.size)
          messages[count++] = String(chars).intern()
          // Leaves index on the length char of the next record, which is read below unless the
          // data is exhausted.
          index += length
          if (index >= data.length) break
          length = data[index].code
        }
      }
      return messages
    }

    /** Decodes the message stored in the slot selected by [index] and [key], caching the result. */
    private fun message(index: Int, seed: Int, key: Int): String {
      // The slot comes from index and key together and is cut to 16 bits; it must fall inside the
      // 33-entry tables, or the array access fails.
      val slot = (index xor key xor 0x6a0f) and 0xffff
      // Decoding runs only on the first request for a slot, and later calls return the cached
      // interned string.
      if (decodedMessages[slot] == null) {
        val chars = encodedMessages[slot]!!.toCharArray()
        // The low byte of the first encoded char picks a shift from MESSAGE_SHIFTS, which is
        // lowered from both running keys below.
        val shift = MESSAGE_SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        // Wraps the key back into 0..255; for example, a low byte of 10 with a shift of 40 gives
        // -30, which becomes 226.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 (1 becomes 32) and mixes in the char just decoded,
            // so each even position depends on all earlier even positions.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            // Odd positions keep their own running key in the same way, seeded from the second
            // byte of seed xor key.
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedMessages[slot] = String(chars).intern()
      }
      return decodedMessages[slot]!!
    }

    /** Key shift for each possible first character of an encoded message. */
    private val MESSAGE_SHIFTS = intArrayOf(
      211, 85, 188, 112, 195, 183, 15, 105, 148, 185, 34, 9, 233, 231, 146, 223,
      40, 141, 57, 45, 243, 17, 135, 37, 251, 3, 61, 145, 226, 47, 220, 176,
      229, 60, 221, 75, 230, 177, 151, 182, 56, 169, 13, 130, 134, 144, 20, 215,
      241, 98, 236, 79, 158, 137, 155, 118, 32, 59, 81, 128, 18, 122, 27, 12,
      102, 26, 254, 224, 38, 165, 197, 103, 72, 238, 66, 178, 167, 80, 1, 77,
      217, 53, 109, 71, 55, 92, 96, 207, 157, 84, 172, 123, 124, 203, 153, 88,
      209, 83, 22, 100, 93, 159, 11, 101, 73, 125, 171, 82, 58, 33, 7, 10,
      242, 168, 248, 189, 129, 239, 180, 99, 198, 68, 29, 95, 216, 65, 107, 184,
      140, 121, 28, 202, 237, 23, 249, 43, 62, 218, 162, 69, 196, 42, 212, 36,
      201, 106, 74, 234, 16, 63, 46, 67, 147, 127, 90, 152, 174, 186, 175, 255,
      206, 76, 49, 170, 173, 225, 246, 192, 86, 194, 205, 131, 108, 232, 164, 8,
      191, 150, 94, 54, 133, 78, 166, 208, 87, 104, 91, 179, 2, 187, 181, 25,
      113, 154, 138, 156, 50, 245, 149, 64, 210, 227, 193, 190, 200, 41, 19, 97,
      204, 228, 136, 253, 250, 163, 6, 126, 139, 116, 161, 0, 21, 160, 35, 117,
      199, 214, 222, 235, 110, 213, 143, 30, 70, 5, 89, 4, 119, 244, 51, 219,
      120, 52, 115, 114, 14, 240, 252, 111, 132, 44, 48, 31, 247, 39, 142, 24
    )
  }

  private var nextId = 0

  /** Map connection id to its RdUserModel. */
  private val myUsers = ViewableMap<ClientId, RdUserModel>()

  /** Map is used to keep the relation between [RdUserId] and properties. */
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()

  /** Map connection id to the connection it follows. */
  private val myFollowers = ViewableMap<ClientId, ClientId>()

  /** Map connection id to its ConnectableUser. */
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

  /**
   * Observable count that starts at 0 and is not otherwise read or written by this class.
   */
  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  /**
   * Uses the manager's lifetime, so myConnectableUsers follows myUsers for as long as the manager
   * lives, and every new connectable user starts as connected.
   */
  init {
    // Every registered user gets a connectable counterpart, initially connected
    myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
  }

  /** List used to check occupied color buckets to avoid taking the same color to different connections. */
  private val occupiedColorBuckets = mutableListOf<Int>()

  /**
   * Registration, follow edits and the user getters call this first; the query methods such as
   * isFollowing do not.
   */
  protected abstract fun assertIsDispatchThread()

  /**
   * Called only from registerFollower when the requested target already follows a third user. The
   * first argument is that third user, and whomUser is the model of the target that was asked for.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  /**
   * Registers the local client under the configured host name for the given lifetime, which also
   * bounds the host's registration.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    // toInt keeps only the low 32 bits of the literal, and the result is the key for every message
    // lookup in this method.
    val messageKey = 119688423312943L.toInt()
    assertIsDispatchThread()
    // A client id may be registered only once per lifetime; a duplicate trips this assertion when
    // assertions are enabled.
    assert(!users.containsKey(clientId)) { message(569761290 - 63974, 569630220 + 47732, messageKey) + clientId }

    // Color bucket is picked with regard to the ones already taken
    val color = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    // The bucket stays taken until this registration's lifetime ends, when the termination handler
    // removes it.
    occupiedColorBuckets.add(color)

    val userId = RdUserId(clientId.value)
    val properties = RdUserProperties()

    // Mirror the connection state of the matching connectable user into the user properties
    connectableUsers.view(lifetime) { connectableUserLifetime, event ->
      if (event.key.value != userId.clientIdValue) return@view
      // Subscribed before the user is put into myUsers, so the connectable entry that the
      // init-time flow creates for this user is already observed and its connected flag flows into
      // the properties.
      event.value.connected.flowInto(connectableUserLifetime, properties.connected)
    }

    // Stored before the user model, so code reacting to the new entry in users can already look up
    // its properties.
    myUserProperties[userId] = properties

    val userModel = RdUserModel(userId, userName, color)
    myUsers[clientId] = userModel

    LOG.info(message(569761290 - 63973, -569761290 + 57612, messageKey) + userName +
             message(569761290 - 63972, -569630220 - 44365, messageKey) + clientId.value)

    // Undoes every step of this registration when the caller's lifetime ends, including follow
    // relations in both directions.
    lifetime.onTermination {
      val terminationKey = 91320071663319L.toInt()
      assertIsDispatchThread()
      assert(users.containsKey(clientId)) {
        message(476963730 + 57651, -476963730 - 61166, terminationKey) + clientId.value
      }
      LOG.info(message(476963730 + 57652, -476963730 - 55250, terminationKey) + userName +
               message(476963730 + 57653, 476963730 + 59160, terminationKey) + clientId.value)
      // Removes a single occurrence, so a bucket shared by two users stays taken for the one still
      // registered.
      occupiedColorBuckets.remove(color)
      myUsers.remove(clientId)
      myUserProperties.remove(userId)
      // Clears whom the leaving user followed; the next step clears who followed the leaving user.
      myFollowers.remove(clientId)
      // Drop follow relations that point at the leaving user
      followers
        .toList()
        .filter { it.second == clientId }
        .forEach { myFollowers.remove(it.first) }
    }
  }

  /**
   * Throws IllegalStateException through checkNotNull when the id is not registered, rather than
   * returning null.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    return checkNotNull(users[clientId]) {
      message(2050328010 - 71, 2050328010 + 6392, 20068137561988L.toInt()) + clientId
    }
  }

  /**
   * Unlike the ClientId overload, this returns null for an unknown id.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    return checkNotNull(userProperties[RdUserId(clientId.value)]) {
      message(1730386140 + 41542, -1730386140 - 51644, 114535623315751L.toInt()) + clientId
    }
  }

  /**
   * Both ids must be registered, since the two getUser calls throw before any map is changed.
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    val messageKey = 88179550858943L.toInt()
    assertIsDispatchThread()
    assert(who != whom) { message(-422700750 + 11147, -422700750 + 23094, messageKey) + who }

    val followerUser = getUser(who)
    val targetUser = getUser(whom)
    LOG.info(message(-422700750 + 11148, -422700750 + 9879, messageKey) + followerUser.name +
             message(-422700750 + 11149, 422700750 - 20846, messageKey) + who +
             message(-422700750 + 11118, -422700750 + 18846, messageKey) + targetUser.name +
             message(-422700750 + 11119, -422700750 + 10197, messageKey) + whom)

    // Reads whom the target already follows before the new relation is written.
    val previousFollow = followers[whom]
    myFollowers[who] = whom
    // Stops here when the target follows nobody or follows the follower itself; the latter leaves
    // the two users following each other.
    if (previousFollow == null || previousFollow == who) return
    // The target itself follows someone else, so the follower is retargeted to that user
    myFollowers[who] = previousFollow
    // Chains collapse one step only: if B follows C and A asks to follow B, A is stored as
    // following C, and the subclass is told with C, A and B's model.
    onFollowingRetargeted(previousFollow, who, targetUser)
  }

  fun unregisterFollower(who: ClientId) {
    val messageKey = 100844081418397L.toInt()
    assertIsDispatchThread()
    // Fails for an unknown follower before the map is touched; removing an id that has no follow
    // entry changes nothing.
    val followerUser = getUser(who)
    LOG.info(message(-1750701990 + 37415, 1750701990 - 11815, messageKey) + followerUser.name +
             message(-1750701990 + 37420, -1750701990 + 20276, messageKey) + who +
             message(-1750701990 + 37421, -1750701990 + 32711, messageKey))

    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean {
    return isFollowing(ClientId.localId, whom)
  }

  fun isClientFollowingHost(who: ClientId): Boolean {
    return isFollowing(who, ClientId.localId)
  }

  /**
   * Direct relation only, so after a retarget the follower counts as following the new target and
   * not the one it asked for.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    return followers[who] == whom
  }

  /**
   * True only when each user follows the other, the case registerFollower keeps when the target
   * already follows the follower.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    return isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)
  }

  /**
   * Scans all follow relations each time and returns direct followers only, in map iteration
   * order.
   */
  fun getFollowers(whom: ClientId): List<ClientId> {
    return followers.entries.filter { it.value == whom }.map { it.key }
  }

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filter { it != ClientId.localId }
  }

  /**
   * Copies the map and keeps entries whose connected flag is currently true, so the result is a
   * snapshot that later changes do not update.
   */
  fun getConnectedUsers(): Map<ClientId, ConnectableUser> {
    return myConnectableUsers.toMap().filter { it.value.connected.value }
  }

  /**
   * Exposes the registry as a read-only view that callers can observe, while changes go only
   * through registerUser and its termination handler.
   */
  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  /**
   * Keys are followers and values the users they follow, so each follower has at most one target.
   */
  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers
}
