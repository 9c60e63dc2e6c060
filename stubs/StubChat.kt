// Test stand-in for the app's backend, which can't be had here: conversations (private and group),
// members, messages with replies, reactions, attachments and read state, and shopping lists.
package rs.lorrero.app.stub

import com.google.gson.JsonObject

internal fun BuboStubServer.chatRoutes() {
    route("GET api/conversations") { c ->
        val me = c.me()
        ok("conversations" to visibleConversations(me).map { conversationJson(it, me) })
    }
    route("POST api/conversations") { c ->
        val me = c.me()
        val name = c.str("name").trim()
        if (name.isEmpty()) fail(400, "Give the group a name.")
        val others = c.ints("member_ids").map { store.users[it] ?: fail(400, "Unknown user id $it.") }
        ok("conversation" to conversationJson(newConversation(name, true, me, others), me))
    }
    route("POST api/private_chat") { c ->
        val me = c.me()
        val other = store.userNamed(c.str("username").trim()) ?: fail(404, "User not found.")
        if (other === me) fail(400, "You can't start a chat with yourself.")
        val conversation = store.conversations.values.firstOrNull { !it.isGroup && it.members == setOf(me.id, other.id) }
            ?: newConversation("", false, me, listOf(other))
        conversation.hiddenFor.remove(me.id)
        ok("conversation_id" to conversation.id)
    }
    route("GET api/conversations/{}/members") { c ->
        val conversation = memberConversation(c.me(), c.id())
        val members = conversation.members.map { store.user(it) }
        ok("members" to members.map { it.username }, "member_details" to members.map { searchUserJson(it) })
    }
    route("POST api/conversations/{}/members") { c ->
        val conversation = memberConversation(c.me(), c.id())
        if (!conversation.isGroup) fail(400, "Members can only be added to group chats.")
        val newest = messagesOf(conversation).lastOrNull()?.id ?: 0
        val added = c.ints("member_ids").map { store.users[it] ?: fail(400, "Unknown user id $it.") }
            .filter { conversation.members.add(it.id) }
        added.forEach { conversation.lastRead[it.id] = newest }
        ok(
            "conversation_id" to conversation.id,
            "added_count" to added.size,
            "added_usernames" to added.map { it.username },
            "added_users" to added.map { searchUserJson(it) },
            "member_details" to conversation.members.map { searchUserJson(store.user(it)) },
        )
    }
    route("POST api/conversations/{}/hide") { c ->
        val me = c.me()
        memberConversation(me, c.id()).hiddenFor += me.id
        ok("message" to "Conversation archived.")
    }

    route("GET api/messages") { c ->
        val me = c.me()
        val conversation = memberConversation(me, c.query["conversation_id"]?.toIntOrNull() ?: fail(400, "conversation_id is required."))
        val messages = messagesOf(conversation)
        messages.lastOrNull()?.let { conversation.lastRead[me.id] = maxOf(it.id, conversation.lastRead[me.id] ?: 0) }
        ok("messages" to messages.map { messageJson(it, conversation, me) })
    }
    route("POST api/messages") { c ->
        val me = c.me()
        val conversation = memberConversation(me, c.int("conversation_id") ?: fail(400, "conversation_id is required."))
        val text = c.str("message").trim()
        val attachment = c.str("attachment_filename").trim().ifEmpty { null }?.let { name ->
            store.blobs[name]?.takeIf { it.ownerId == me.id && it.conversationId == conversation.id }
                ?: fail(400, "That attachment was not uploaded to this conversation.")
        }
        if (text.isEmpty() && attachment == null) fail(400, "Write a message or attach a file.")
        val replyTo = c.int("reply_to_message_id")?.let { id ->
            store.messages[id]?.takeIf { it.conversationId == conversation.id }?.id ?: fail(400, "The message you reply to is not in this conversation.")
        }
        directPartner(conversation, me)?.let { other -> blockReason(me, other)?.let { fail(403, it) } }
        val message = Message(store.nextId(), conversation.id, me.id, text, now(), replyTo, attachment)
        store.messages[message.id] = message
        conversation.activity = message.id
        conversation.hiddenFor.clear()
        conversation.lastRead[me.id] = message.id
        ok("message_id" to message.id, "conversation_id" to conversation.id)
    }
    route("PATCH api/messages/{}") { c ->
        val message = ownMessage(c)
        val text = c.str("message").trim()
        if (message.deleted) fail(400, "A deleted message can't be edited.")
        if (text.isEmpty() && message.attachment == null) fail(400, "A message can't be empty.")
        message.text = text
        message.edited = true
        ok("id" to message.id, "conversation_id" to message.conversationId, "message" to message.text)
    }
    route("DELETE api/messages/{}") { c ->
        val message = ownMessage(c)
        message.deleted = true
        ok("id" to message.id, "conversation_id" to message.conversationId, "message" to "Message deleted.")
    }
    route("POST api/chat/attachments") { c ->
        val me = c.me()
        val conversation = memberConversation(me, c.field("conversation_id")?.toIntOrNull() ?: fail(400, "conversation_id is required."))
        val blob = storeUpload(c.parts["image"], me.id, conversation.id)
        ok("message" to "Attachment uploaded.", "attachment" to uploadedJson(blob))
    }
    route("GET api/messages/{}/attachment") { c ->
        val message = visibleMessage(c.me(), c.id())
        val blob = message.attachment?.takeUnless { message.deleted } ?: fail(404, "This message has no attachment.")
        Reply(null, bytes = blob.bytes, contentType = blob.mime)
    }
    route("POST api/react") { c ->
        val me = c.me()
        val message = visibleMessage(me, c.int("message_id") ?: 0)
        val emoji = c.str("emoji").trim()
        if (emoji.isEmpty()) fail(400, "Pick an emoji.")
        if (message.deleted) fail(400, "You can't react to a deleted message.")
        if (message.reactions[me.id] == emoji) message.reactions.remove(me.id) else message.reactions[me.id] = emoji
        ok("reactions" to reactionsText(message))
    }

    route("GET api/conversations/{}/shopping-lists") { c ->
        val conversation = memberConversation(c.me(), c.id())
        ok("shopping_lists" to store.shoppingLists.values.filter { it.conversationId == conversation.id }.map { shoppingListJson(it) })
    }
    route("POST api/conversations/{}/shopping-lists") { c ->
        val me = c.me()
        val conversation = memberConversation(me, c.id())
        val list = ShoppingList(store.nextId(), conversation.id, required(c.str("name"), "Name the list."), me.id, now())
        store.shoppingLists[list.id] = list
        ok("id" to list.id)
    }
    route("PATCH api/shopping-lists/{}") { c ->
        val list = shoppingList(c)
        list.name = required(c.str("name"), "Name the list.")
        list.updated = now()
        ok()
    }
    route("DELETE api/shopping-lists/{}") { c ->
        store.shoppingLists.remove(shoppingList(c).id)
        ok()
    }
    route("POST api/shopping-lists/{}/items") { c ->
        val list = shoppingList(c)
        val item = ShoppingItem(store.nextId(), list.id, required(c.str("text"), "Write the item first."), c.me().id, now())
        list.items += item
        list.updated = item.created
        ok("id" to item.id)
    }
    route("PATCH api/shopping-list-items/{}") { c ->
        val (list, item) = shoppingItem(c)
        item.text = c.str("text").trim().ifEmpty { item.text }
        if (!c.bool("is_purchased")) {
            item.purchasedBy = null
            item.purchasedAt = null
        } else if (item.purchasedBy == null) {
            item.purchasedBy = c.me().id
            item.purchasedAt = now()
        }
        list.updated = now()
        ok()
    }
    route("DELETE api/shopping-list-items/{}") { c ->
        val (list, item) = shoppingItem(c)
        list.items.remove(item)
        list.updated = now()
        ok()
    }
}

/** The viewer's conversations, hidden ones left out, newest activity first. */
internal fun BuboStubServer.visibleConversations(me: User) = store.conversations.values
    .filter { me.id in it.members && me.id !in it.hiddenFor }
    .sortedByDescending { it.activity }

/** Messages from others, not deleted, newer than what the viewer has read. */
internal fun BuboStubServer.unreadCount(conversation: Conversation, me: User): Int {
    val lastRead = conversation.lastRead[me.id] ?: 0
    return messagesOf(conversation).count { it.senderId != me.id && !it.deleted && it.id > lastRead }
}

internal fun BuboStubServer.conversationJson(conversation: Conversation, me: User): JsonObject {
    val other = directPartner(conversation, me)
    val last = messagesOf(conversation).lastOrNull()
    val preview = when {
        last == null -> ""
        last.deleted -> "Deleted message"
        last.text.isEmpty() -> "Image attachment"
        else -> last.text
    }
    val reason = other?.let { blockReason(me, it) }
    return obj(
        "id" to conversation.id,
        "name" to (other?.username ?: conversation.name),
        *avatarFields(other),
        "is_group" to conversation.isGroup,
        "creator_username" to if (conversation.isGroup) store.user(conversation.creatorId).username else null,
        "preview" to preview,
        "time" to fmt(last?.at ?: conversation.created),
        "unread_count" to unreadCount(conversation, me),
        "url" to "chat/${conversation.id}",
        "absolute_url" to "${baseUrl}chat/${conversation.id}",
        "profile_url" to other?.let { profileUrl(it) },
        "profile_absolute_url" to other?.let { baseUrl + profileUrl(it) },
        "other_username" to other?.username,
        "viewer_has_blocked_user" to (other != null && hasBlocked(me, other)),
        "private_chat_blocked" to (reason != null),
        "private_chat_block_reason" to reason.orEmpty(),
    )
}

private fun BuboStubServer.newConversation(name: String, isGroup: Boolean, creator: User, others: List<User>): Conversation {
    val conversation = Conversation(store.nextId(), name, isGroup, creator.id, now())
    conversation.members += creator.id
    others.forEach { conversation.members += it.id }
    store.conversations[conversation.id] = conversation
    return conversation
}

private fun BuboStubServer.directPartner(conversation: Conversation, me: User): User? =
    if (conversation.isGroup) null else conversation.members.firstOrNull { it != me.id }?.let { store.user(it) }

private fun BuboStubServer.messagesOf(conversation: Conversation) =
    store.messages.values.filter { it.conversationId == conversation.id }

private fun BuboStubServer.memberConversation(me: User, id: Int): Conversation {
    val conversation = store.conversations[id] ?: fail(404, "Conversation not found.")
    if (me.id !in conversation.members) fail(403, "You are not a member of this conversation.")
    return conversation
}

private fun BuboStubServer.visibleMessage(me: User, id: Int): Message {
    val message = store.messages[id] ?: fail(404, "Message not found.")
    memberConversation(me, message.conversationId)
    return message
}

private fun BuboStubServer.ownMessage(c: Call): Message {
    val me = c.me()
    val message = visibleMessage(me, c.id())
    if (message.senderId != me.id) fail(403, "You can only change your own messages.")
    return message
}

private fun BuboStubServer.reactionsText(message: Message) =
    message.reactions.entries.joinToString(", ") { (userId, emoji) -> "$emoji ${store.user(userId).username}" }

private fun BuboStubServer.messageJson(message: Message, conversation: Conversation, me: User): JsonObject {
    val sender = store.user(message.senderId)
    val replyTo = message.replyToId?.let { store.messages[it] }
    val receipt = if (message.senderId != me.id) null else {
        val others = conversation.members - me.id
        if (others.isNotEmpty() && others.all { (conversation.lastRead[it] ?: 0) >= message.id }) "read" else "sent"
    }
    return obj(
        "id" to message.id,
        "username" to sender.username,
        "message" to if (message.deleted) "" else message.text,
        "timestamp" to fmt(message.at),
        "timestamp_ms" to message.at,
        *avatarFields(sender),
        *profileFields(sender),
        "reactions" to reactionsText(message),
        "deleted" to message.deleted,
        "edited" to message.edited,
        "reply_to" to replyTo?.let {
            obj("id" to it.id, "username" to store.user(it.senderId).username, "message" to if (it.deleted) "" else it.text, "deleted" to it.deleted)
        },
        "attachment" to message.attachment?.takeUnless { message.deleted }?.let { attachmentJson(it, "api/messages/${message.id}/attachment") },
        "can_report" to (message.senderId != me.id && !message.deleted),
        "receipt_status" to receipt,
    )
}

private fun required(value: String, error: String) = value.trim().ifEmpty { fail(400, error) }

private fun BuboStubServer.shoppingList(c: Call): ShoppingList {
    val list = store.shoppingLists[c.id()] ?: fail(404, "Shopping list not found.")
    memberConversation(c.me(), list.conversationId)
    return list
}

private fun BuboStubServer.shoppingItem(c: Call): Pair<ShoppingList, ShoppingItem> {
    val id = c.id()
    val found = store.shoppingLists.values.firstNotNullOfOrNull { list -> list.items.firstOrNull { it.id == id }?.let { list to it } }
        ?: fail(404, "Shopping list item not found.")
    memberConversation(c.me(), found.first.conversationId)
    return found
}

private fun BuboStubServer.shoppingListJson(list: ShoppingList) = obj(
    "id" to list.id,
    "conversation_id" to list.conversationId,
    "name" to list.name,
    "created_by_user_id" to list.creatorId,
    "created_by_username" to store.user(list.creatorId).username,
    "created_at" to fmt(list.created),
    "updated_at" to fmt(list.updated),
    "items" to list.items.map { item ->
        obj(
            "id" to item.id,
            "shopping_list_id" to item.listId,
            "text" to item.text,
            "created_by_user_id" to item.creatorId,
            "created_by_username" to store.user(item.creatorId).username,
            "created_at" to fmt(item.created),
            "is_purchased" to (item.purchasedBy != null),
            "purchased_at" to item.purchasedAt?.let { fmt(it) }.orEmpty(),
            "purchased_by_user_id" to item.purchasedBy,
            "purchased_by_username" to item.purchasedBy?.let { store.user(it).username }.orEmpty(),
        )
    },
)
