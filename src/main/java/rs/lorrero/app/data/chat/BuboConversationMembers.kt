/*
 * Orders, filters and labels conversation members for display. All three functions trim the given
 * usernames and compare them without regard to case. The role label follows the same current-user
 * and creator checks that the sort uses for ranking.
 */
package rs.lorrero.app.data.chat

import rs.lorrero.app.data.network.BuboSearchUser

fun sortBuboConversationMembers(
    members: List<BuboSearchUser>,
    currentUsername: String,
    creatorUsername: String?
): List<BuboSearchUser> {
    val cleanCurrentUsername = currentUsername.trim()
    val cleanCreatorUsername = creatorUsername.orEmpty().trim()

    // Members with a positive id are deduplicated by id and the rest by lowercased username,
    // keeping the first. The sort then puts the current user first, the creator next, then
    // everyone else alphabetically: with current user "zed", creator "bob" and "amy", the order is
    // zed, bob, amy.
    return members
        .distinctBy { if (it.id > 0) it.id else it.username.lowercase() }
        .sortedWith(
            compareBy<BuboSearchUser> { if (it.username.equals(cleanCurrentUsername, ignoreCase = true)) 0 else 1 }
                .thenBy { if (cleanCreatorUsername.isNotBlank() && it.username.equals(cleanCreatorUsername, ignoreCase = true)) 0 else 1 }
                .thenBy { it.username.lowercase() }
        )
}

fun filterBuboConversationMembers(
    members: List<BuboSearchUser>,
    query: String
): List<BuboSearchUser> {
    val cleanQuery = query.trim()
    // A blank or whitespace-only query returns the input list unchanged.
    if (cleanQuery.isBlank()) return members

    return members.filter { it.username.contains(cleanQuery, ignoreCase = true) }
}

fun buboConversationMemberRoleLabel(
    member: BuboSearchUser,
    currentUsername: String,
    creatorUsername: String?
): String {
    val isCurrentUser = member.username.equals(currentUsername.trim(), ignoreCase = true)
    // A null or blank creator never matches, so no member gets a creator label.
    val isCreator = !creatorUsername.isNullOrBlank() && member.username.equals(creatorUsername.trim(), ignoreCase = true)

    return when {
        isCurrentUser && isCreator -> "You, creator"
        isCurrentUser -> "You"
        isCreator -> "Creator"
        else -> "Member"
    }
}
