// Test stand-in for the app's backend, which can't be had here: accounts and sessions, password
// reset, profile changes, avatars, people search and profiles, private-chat blocks and reports.
package rs.lorrero.app.stub

private val reportReasons = setOf("spam", "harassment", "hate", "sexual_content", "graphic_violence", "illegal_or_dangerous", "other")

internal fun BuboStubServer.accountRoutes() {
    route("POST api/register") { c ->
        val username = c.str("username").trim()
        val email = c.str("email").trim()
        val password = c.str("password")
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) fail(400, "Username, email and password are required.")
        if (!email.contains('@')) fail(400, "Enter a valid email address.")
        if (store.userNamed(username) != null) fail(409, "That username is already taken.")
        if (store.userWithEmail(email) != null) fail(409, "That email is already registered.")
        val user = User(store.nextId(), username, email, password).also { store.users[it.id] = it }
        sendVerification(user)
        signIn(user, "Welcome to BUBO! Check your email to verify your address.", verificationSent = true)
    }
    route("POST api/login") { c ->
        val name = c.str("username").trim()
        val password = c.str("password")
        if (name.isEmpty() || password.isEmpty()) fail(400, "Enter your username and password.")
        val user = (store.userNamed(name) ?: store.userWithEmail(name))?.takeIf { it.password == password }
            ?: fail(401, "Wrong username or password.")
        signIn(user, "Signed in.", verificationSent = false)
    }
    route("POST api/logout") { c ->
        c.token?.let { store.sessions.remove(it) }
        Reply(
            obj("status" to "ok", "message" to "Signed out."),
            headers = mapOf("Set-Cookie" to "session_token=; Path=/; Max-Age=0; HttpOnly"),
        )
    }
    route("GET api/me") { c -> ok("user" to userJson(c.me())) }
    route("POST api/verify-email/resend") { c ->
        val me = c.me()
        if (me.emailVerified) {
            ok("message" to "Your email is already verified.", "user" to userJson(me), "verification_email_sent" to false)
        } else {
            sendVerification(me)
            ok("message" to "Verification email sent to ${me.email}.", "user" to userJson(me), "verification_email_sent" to true)
        }
    }
    route("GET verify-email") { c ->
        val userId = store.verifyTokens.remove(c.query["token"].orEmpty()) ?: fail(400, "This verification link is invalid or was already used.")
        store.user(userId).emailVerified = true
        ok("message" to "Email verified.")
    }
    route("POST api/profile/username") { c ->
        val me = c.me()
        val name = c.str("username").trim()
        if (name.isEmpty()) fail(400, "Enter a username.")
        if (store.userNamed(name).let { it != null && it !== me }) fail(409, "That username is already taken.")
        me.username = name
        ok("message" to "Username updated.", "username" to name, "user" to userJson(me))
    }
    route("POST api/profile/email") { c ->
        val me = c.me()
        val email = c.str("email").trim()
        if (!email.contains('@')) fail(400, "Enter a valid email address.")
        if (store.userWithEmail(email).let { it != null && it !== me }) fail(409, "That email is already registered.")
        val changed = !email.equals(me.email, ignoreCase = true)
        if (changed) {
            me.email = email
            me.emailVerified = false
            sendVerification(me)
        }
        ok("message" to if (changed) "Email updated. Check your inbox to verify it." else "Email unchanged.",
            "user" to userJson(me), "verification_email_sent" to changed)
    }
    route("POST upload_avatar") { c ->
        val me = c.me()
        val blob = storeUpload(c.parts["avatar"], me.id, null)
        store.blobs.remove(me.avatar)
        me.avatar = blob.name
        ok("message" to "Avatar updated.", "filename" to blob.name, "avatar_url" to fileUrl(blob.name), "avatar_absolute_url" to baseUrl + fileUrl(blob.name))
    }
    route("GET files/{}") { c ->
        val blob = store.blobs[c.params[0]]?.takeIf { it.conversationId == null } ?: fail(404, "File not found.")
        Reply(null, bytes = blob.bytes, contentType = blob.mime)
    }

    route("POST api/password-reset/request") { c ->
        val email = c.str("email").trim()
        if (email.isEmpty()) fail(400, "Enter your email address.")
        store.userWithEmail(email)?.let { user ->
            val token = newToken()
            store.resetTokens[token] = user.id
            lastPasswordResetToken = token
            println("BuboStubServer: password reset mail to ${user.email}: ${baseUrl}reset-password?token=$token")
        }
        ok("message" to "If that email belongs to an account, a reset link is on its way.")
    }
    route("POST api/password-reset/complete") { c ->
        val token = c.str("token").trim()
        val password = c.str("password")
        val userId = store.resetTokens[token] ?: fail(400, "This reset link is invalid or was already used.")
        if (password.isEmpty()) fail(400, "Enter a new password.")
        store.resetTokens.remove(token)
        val user = store.user(userId)
        user.password = password
        store.sessions.values.removeAll { it == userId }
        ok("message" to "Password changed. Sign in with your new password.", "username" to user.username)
    }

    route("GET api/search") { c ->
        val me = c.me()
        val q = c.query["q"].orEmpty().trim()
        val found = if (q.isEmpty()) emptyList() else store.users.values
            .filter { it !== me && it.username.contains(q, ignoreCase = true) }
            .sortedBy { it.username.lowercase() }
        ok("query" to q, "users" to found.map { searchUserJson(it) })
    }
    route("GET api/users/{}/profile") { c ->
        val me = c.me()
        val user = store.userNamed(c.params[0]) ?: fail(404, "User not found.")
        val online = user.id in store.sessions.values
        val isSelf = user === me
        ok("profile" to obj(
            "id" to user.id,
            "username" to user.username,
            *avatarFields(user),
            *profileFields(user),
            "presence_state" to if (online) "online" else "offline",
            "presence_label" to if (online) "Online" else "Offline",
            "is_self" to isSelf,
            "can_start_chat" to (!isSelf && !chatBlocked(me, user)),
            "private_chat_blocks_enabled" to true,
            "viewer_has_blocked_user" to hasBlocked(me, user),
            "other_user_has_blocked_viewer" to hasBlocked(user, me),
            "private_chat_blocked" to chatBlocked(me, user),
            "private_chat_block_reason" to blockReason(me, user).orEmpty(),
            "is_restricted" to false,
            "is_suspended" to false,
        ))
    }
    route("GET api/me/private-chat-blocks") { c ->
        val me = c.me()
        val blocked = store.blocks.filterKeys { it.first == me.id }.map { (pair, at) ->
            val user = store.user(pair.second)
            obj("id" to user.id, "username" to user.username, *avatarFields(user), *profileFields(user), "blocked_at" to fmt(at))
        }
        ok("blocked_users" to blocked)
    }
    route("POST api/users/{}/private-chat-block") { c -> setBlocked(c, true) }
    route("DELETE api/users/{}/private-chat-block") { c -> setBlocked(c, false) }

    route("POST api/reports") { c ->
        val me = c.me()
        val type = c.str("target_type")
        val id = c.int("target_id") ?: 0
        if (c.str("reason_code") !in reportReasons) fail(400, "Choose a reason for the report.")
        val exists = when (type) {
            "message" -> store.messages[id]?.let { me.id in store.conversations.getValue(it.conversationId).members } == true
            "thread" -> id in store.threads
            "thread_reply" -> id in store.replies
            else -> fail(400, "Unknown report target.")
        }
        if (!exists) fail(404, "That content no longer exists.")
        val key = Triple(me.id, type, id)
        val earlier = store.reports[key]
        val reportId = earlier ?: store.nextId().also { store.reports[key] = it }
        ok("message" to if (earlier != null) "You already reported this." else "Report sent. Thank you.",
            "duplicate" to (earlier != null), "report_id" to reportId)
    }
}

private fun BuboStubServer.signIn(user: User, message: String, verificationSent: Boolean): Reply {
    val token = newToken()
    store.sessions[token] = user.id
    return Reply(
        obj("status" to "ok", "message" to message, "username" to user.username, "user" to userJson(user),
            "verification_email_sent" to verificationSent),
        headers = mapOf("Set-Cookie" to "session_token=$token; Path=/; HttpOnly"),
    )
}

private fun BuboStubServer.sendVerification(user: User) {
    val token = newToken()
    store.verifyTokens.values.removeAll { it == user.id }
    store.verifyTokens[token] = user.id
    lastVerificationToken = token
    println("BuboStubServer: verification mail to ${user.email}: ${baseUrl}verify-email?token=$token")
}

private fun BuboStubServer.setBlocked(c: Call, block: Boolean): Reply {
    val me = c.me()
    val user = store.userNamed(c.params[0]) ?: fail(404, "User not found.")
    if (user === me) fail(400, "You can't block yourself.")
    if (block) store.blocks.putIfAbsent(me.id to user.id, now()) else store.blocks.remove(me.id to user.id)
    return ok(
        "username" to user.username,
        "viewer_has_blocked_user" to block,
        "private_chat_blocked" to chatBlocked(me, user),
        "private_chat_block_reason" to blockReason(me, user).orEmpty(),
        "message" to if (block) "${user.username} can no longer message you privately." else "${user.username} is unblocked.",
    )
}

internal fun BuboStubServer.hasBlocked(blocker: User, other: User) = (blocker.id to other.id) in store.blocks
internal fun BuboStubServer.chatBlocked(a: User, b: User) = hasBlocked(a, b) || hasBlocked(b, a)

/** Why [viewer] can't message [other] privately, or null when they can. */
internal fun BuboStubServer.blockReason(viewer: User, other: User): String? = when {
    hasBlocked(viewer, other) -> "You blocked ${other.username}. Unblock them to send messages."
    hasBlocked(other, viewer) -> "${other.username} is not accepting private messages from you."
    else -> null
}
