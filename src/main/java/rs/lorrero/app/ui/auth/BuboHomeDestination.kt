/*
 * Enumerates three home destinations, each mapped to a label string and an icon drawable resource.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.R

internal enum class BuboHomeDestination {
    Chats,
    Threads,
    Profile,
    ;

    /**
     * Both getters use an exhaustive when, so a new entry must be mapped in each before it
     * compiles.
     */
    val labelResource: Int
        get() = when (this) {
            Chats -> R.string.nav_chats
            Threads -> R.string.nav_threads
            Profile -> R.string.nav_profile
        }

    val iconResource: Int
        get() = when (this) {
            Chats -> R.drawable.bubo_chat_icon
            Threads -> R.drawable.bubo_threads_icon
            Profile -> R.drawable.bubo_profile_icon
        }
}
