// Test stand-in for the app's backend, which can't be had here: discussion threads with image
// attachments, replies, following, reply notifications, and the notification center.
package rs.lorrero.app.stub

import com.google.gson.JsonObject

internal fun BuboStubServer.threadRoutes() {
    route("GET api/threads") { c ->
        val me = c.me()
        val scope = c.query["scope"] ?: "all"
        if (scope != "all" && scope != "following") fail(400, "scope must be all or following.")
        val threads = store.threads.values.filter { scope == "all" || me.id in it.followers }.sortedByDescending { it.activity }
        ok("threads" to threads.map { threadListJson(it, me) }, "available" to true, "scope" to scope)
    }
    route("GET api/threads/{}") { c ->
        val me = c.me()
        val thread = thread(c)
        val marked = store.notes.values.filter { it.userId == me.id && it.threadId == thread.id && !it.read }
            .onEach { it.read = true }.size
        ok("thread" to threadJson(thread, me, marked), "notifications_marked_read" to marked)
    }
    route("POST api/thread-attachments") { c ->
        val blob = storeUpload(c.parts["image"], c.me().id, null)
        if (!blob.mime.startsWith("image/")) {
            store.blobs.remove(blob.name)
            fail(400, "Threads accept images only.")
        }
        ok("message" to "Image uploaded.", "attachment" to uploadedJson(blob))
    }
    route("POST api/threads") { c ->
        val me = c.me()
        val title = c.str("title").trim()
        val body = c.str("body").trim()
        if (title.isEmpty() || title.length > 120) fail(400, "The title must be 1 to 120 characters.")
        if (body.length > 5000) fail(400, "The text is limited to 5000 characters.")
        val attachment = c.str("attachment_filename").trim().ifEmpty { null }?.let { name ->
            store.blobs[name]?.takeIf { it.ownerId == me.id && it.conversationId == null } ?: fail(400, "Upload the image again.")
        }
        if (body.isEmpty() && attachment == null) fail(400, "Write something or attach an image.")
        val thread = ForumThread(store.nextId(), title, body, attachment, me.id, now())
        store.threads[thread.id] = thread
        ok("thread" to obj("id" to thread.id, "title" to thread.title, "url" to threadUrl(thread.id), "absolute_url" to baseUrl + threadUrl(thread.id)))
    }
    route("POST api/threads/{}/replies") { c ->
        val me = c.me()
        val thread = thread(c)
        val content = c.str("content").trim().ifEmpty { fail(400, "Write a reply first.") }
        val reply = ThreadReply(store.nextId(), thread.id, me.id, content, now())
        store.replies[reply.id] = reply
        thread.activity = reply.id
        for (userId in thread.followers + thread.creatorId - me.id) {
            val note = ThreadNote(store.nextId(), userId, me.id, thread.id, reply.id, reply.at)
            store.notes[note.id] = note
        }
        ok("reply_id" to reply.id, "thread_id" to thread.id, "comment_url" to replyUrl(reply), "comment_absolute_url" to baseUrl + replyUrl(reply))
    }
    route("PATCH api/thread-replies/{}") { c ->
        val reply = ownReply(c)
        reply.content = c.str("content").trim().ifEmpty { fail(400, "A reply can't be empty.") }
        reply.edited = true
        ok()
    }
    route("DELETE api/thread-replies/{}") { c ->
        val reply = ownReply(c)
        store.replies.remove(reply.id)
        store.notes.values.removeAll { it.replyId == reply.id }
        ok()
    }
    route("POST api/threads/{}/follow") { c -> follow(c, true) }
    route("DELETE api/threads/{}/follow") { c -> follow(c, false) }
    route("DELETE api/threads/{}") { c ->
        val thread = thread(c)
        if (thread.creatorId != c.me().id) fail(403, "You can only delete your own threads.")
        store.threads.remove(thread.id)
        store.replies.values.removeAll { it.threadId == thread.id }
        store.notes.values.removeAll { it.threadId == thread.id }
        ok()
    }

    route("GET api/notifications/center") { c ->
        val me = c.me()
        val chats = visibleConversations(me).filter { unreadCount(it, me) > 0 }
        val notes = store.notes.values.filter { it.userId == me.id }
        val unreadNotes = notes.count { !it.read }
        ok(
            "unread_chats" to chats.map { conversationJson(it, me) },
            "thread_notifications" to notes.sortedByDescending { it.id }.take(50).map { noteJson(it) },
            "unread_chats_count" to chats.size,
            "unread_notifications" to unreadNotes,
            "unread_total" to chats.size + unreadNotes,
            "threads_ready" to true,
        )
    }
}

private fun threadUrl(id: Int) = "threads/$id"
private fun replyUrl(reply: ThreadReply) = "threads/${reply.threadId}#reply-${reply.id}"

private fun BuboStubServer.thread(c: Call): ForumThread {
    c.me()
    return store.threads[c.id()] ?: fail(404, "Thread not found.")
}

private fun BuboStubServer.ownReply(c: Call): ThreadReply {
    val reply = store.replies[c.id()] ?: fail(404, "Reply not found.")
    if (reply.authorId != c.me().id) fail(403, "You can only change your own replies.")
    return reply
}

private fun BuboStubServer.follow(c: Call, follow: Boolean): Reply {
    val me = c.me()
    val thread = thread(c)
    if (follow) thread.followers += me.id else thread.followers -= me.id
    return ok("thread_id" to thread.id, "viewer_is_following" to (me.id in thread.followers))
}

private fun BuboStubServer.repliesOf(thread: ForumThread) = store.replies.values.filter { it.threadId == thread.id }

private fun BuboStubServer.threadListJson(thread: ForumThread, me: User): JsonObject {
    val creator = store.user(thread.creatorId)
    return obj(
        "id" to thread.id,
        "title" to thread.title,
        "summary" to thread.body.take(160),
        "reply_count" to repliesOf(thread).size,
        "time" to fmt(thread.created),
        "creator_username" to creator.username,
        *avatarFields(creator, "creator_"),
        "has_attachment" to (thread.attachment != null),
        "viewer_is_following" to (me.id in thread.followers),
        "url" to threadUrl(thread.id),
        "absolute_url" to baseUrl + threadUrl(thread.id),
    )
}

private fun BuboStubServer.threadJson(thread: ForumThread, me: User, marked: Int): JsonObject {
    val creator = store.user(thread.creatorId)
    val comments = repliesOf(thread).map { reply ->
        val author = store.user(reply.authorId)
        obj(
            "id" to reply.id,
            "content" to reply.content,
            "created_at" to fmt(reply.at),
            "is_edited" to reply.edited,
            "is_deleted" to false,
            "username" to author.username,
            *avatarFields(author),
            *profileFields(author),
            "can_manage" to (reply.authorId == me.id),
            "can_report" to (reply.authorId != me.id),
            "child_reply_count" to 0,
            "open_url" to replyUrl(reply),
            "open_absolute_url" to baseUrl + replyUrl(reply),
        )
    }
    return obj(
        "id" to thread.id,
        "title" to thread.title,
        "body" to thread.body,
        "attachment" to thread.attachment?.let { attachmentJson(it, fileUrl(it.name)) },
        "created_at" to fmt(thread.created),
        "reply_count" to comments.size,
        "is_locked" to false,
        "can_delete" to (thread.creatorId == me.id),
        "can_report" to (thread.creatorId != me.id),
        "viewer_is_following" to (me.id in thread.followers),
        "creator_username" to creator.username,
        *avatarFields(creator, "creator_"),
        *profileFields(creator, "creator_"),
        "url" to threadUrl(thread.id),
        "absolute_url" to baseUrl + threadUrl(thread.id),
        "comments" to comments,
        "notifications_marked_read" to marked,
    )
}

private fun BuboStubServer.noteJson(note: ThreadNote): JsonObject {
    val actor = store.user(note.actorId)
    val url = "threads/${note.threadId}#reply-${note.replyId}"
    return obj(
        "id" to note.id,
        "type" to "reply",
        "label" to "${actor.username} replied",
        "time" to fmt(note.at),
        "thread_id" to note.threadId,
        "reply_id" to note.replyId,
        "thread_title" to store.threads[note.threadId]?.title.orEmpty(),
        "actor_username" to actor.username,
        *avatarFields(actor, "actor_"),
        "is_read" to note.read,
        "url" to url,
        "absolute_url" to baseUrl + url,
    )
}
