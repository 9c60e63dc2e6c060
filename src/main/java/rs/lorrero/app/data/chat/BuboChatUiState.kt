/*
 * Holds one immutable snapshot of chat screen state: conversation lists, the open conversation
 * with its messages, shopping lists, pending sends, drafts, user search results and members. Every
 * field has a default, so the no-argument constructor gives an empty state with no selection, no
 * busy flags raised and no errors or notices. As a Kotlin data class it gets a generated copy,
 * which keeps every field not named and is how a changed state is built. The generated equals
 * compares all fields, so two snapshots with the same contents count as equal.
 */
package rs.lorrero.app.data.chat

import rs.lorrero.app.data.network.BuboBlockedPrivateChatUser
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboMessage
import rs.lorrero.app.data.network.BuboPublicUserProfile
import rs.lorrero.app.data.network.BuboSearchUser
import rs.lorrero.app.data.network.BuboShoppingList

/**
 * Each busy flag is its own Boolean, so several operations can be marked in progress at the same
 * time. Every error and notice is a nullable String, and null means there is nothing to show. The
 * selection fields are nullable and null means nothing is chosen. The messageDrafts map keys each
 * draft text by an Int.
 */
data class BuboChatUiState(
    val allConversations: List<BuboConversation> = emptyList(),
    val conversations: List<BuboConversation> = emptyList(),
    val archivedConversations: List<BuboConversation> = emptyList(),
    val blockedPrivateChatUsers: List<BuboBlockedPrivateChatUser> = emptyList(),
    val pinnedConversationIds: List<Int> = emptyList(),
    val selectedConversation: BuboConversation? = null,
    val selectedUserProfile: BuboPublicUserProfile? = null,
    val selectedConversationOpenedUnreadCount: Int = 0,
    val selectedConversationUnreadBoundaryMessageId: Int? = null,
    val messages: List<BuboMessage> = emptyList(),
    val shoppingLists: List<BuboShoppingList> = emptyList(),
    val selectedShoppingListId: Int? = null,
    val pendingSends: List<BuboPendingSend> = emptyList(),
    val messageDrafts: Map<Int, String> = emptyMap(),
    val isLoadingConversations: Boolean = false,
    val isLoadingMessages: Boolean = false,
    val isLoadingShoppingLists: Boolean = false,
    val isSending: Boolean = false,
    val isUploadingAttachment: Boolean = false,
    val isMutatingMessage: Boolean = false,
    val isMutatingShoppingList: Boolean = false,
    val isSearchingUsers: Boolean = false,
    val isOpeningPrivateChat: Boolean = false,
    val isCreatingGroup: Boolean = false,
    val isLoadingMembers: Boolean = false,
    val isAddingMembers: Boolean = false,
    val isArchivingConversation: Boolean = false,
    val isBlockingPrivateChat: Boolean = false,
    val isLoadingPrivateChatBlocks: Boolean = false,
    val isLoadingUserProfile: Boolean = false,
    val searchQuery: String = "",
    val userSearchResults: List<BuboSearchUser> = emptyList(),
    val conversationMembers: List<BuboSearchUser> = emptyList(),
    val selectedAttachment: BuboPendingAttachment? = null,
    val selectedReply: BuboMessage? = null,
    val conversationError: String? = null,
    val conversationRefreshError: String? = null,
    val messageError: String? = null,
    val messageRefreshError: String? = null,
    val shoppingListError: String? = null,
    val shoppingListNotice: String? = null,
    val sendError: String? = null,
    val actionError: String? = null,
    val actionNotice: String? = null,
    val attachmentError: String? = null,
    val conversationActionError: String? = null,
    val conversationActionNotice: String? = null,
    val privateChatBlocksError: String? = null,
    val privateChatBlocksNotice: String? = null,
    val userProfileError: String? = null,
    val userProfileNotice: String? = null,
    val userSearchError: String? = null,
    val openChatError: String? = null,
    val groupChatError: String? = null,
    val memberError: String? = null
)
