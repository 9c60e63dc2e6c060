// Test stand-in for the app's backend, which can't be had here: the in-memory records, the store
// holding them, and the JSON shapes shared by several areas (users, avatars, uploaded files).
package rs.lorrero.app.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.ByteArrayInputStream
import java.net.URLConnection
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class User(val id: Int, var username: String, var email: String, var password: String) {
    var emailVerified = false
    var avatar = ""
}

/** An uploaded file; conversationId null means it is public (avatars, thread images). */
internal class Blob(
    val name: String,
    val originalName: String,
    val mime: String,
    val bytes: ByteArray,
    val ownerId: Int,
    val conversationId: Int?,
)

internal class Conversation(val id: Int, val name: String, val isGroup: Boolean, val creatorId: Int, val created: Long) {
    val members = linkedSetOf<Int>()
    val hiddenFor = mutableSetOf<Int>()
    /** user id -> id of the newest message that user has seen */
    val lastRead = mutableMapOf<Int, Int>()
    var activity = id
}

internal class Message(
    val id: Int,
    val conversationId: Int,
    val senderId: Int,
    var text: String,
    val at: Long,
    val replyToId: Int?,
    val attachment: Blob?,
) {
    var edited = false
    var deleted = false
    /** user id -> emoji, in the order they reacted */
    val reactions = linkedMapOf<Int, String>()
}

internal class ShoppingList(val id: Int, val conversationId: Int, var name: String, val creatorId: Int, val created: Long) {
    var updated = created
    val items = mutableListOf<ShoppingItem>()
}

internal class ShoppingItem(val id: Int, val listId: Int, var text: String, val creatorId: Int, val created: Long) {
    var purchasedBy: Int? = null
    var purchasedAt: Long? = null
}

internal class ForumThread(val id: Int, val title: String, val body: String, val attachment: Blob?, val creatorId: Int, val created: Long) {
    val followers = mutableSetOf(creatorId)
    var activity = id
}

internal class ThreadReply(val id: Int, val threadId: Int, val authorId: Int, var content: String, val at: Long) {
    var edited = false
}

internal class ThreadNote(val id: Int, val userId: Int, val actorId: Int, val threadId: Int, val replyId: Int, val at: Long) {
    var read = false
}

internal class StubStore {
    private var lastId = 0
    /** One counter for every record, so ids are unique and a higher id is always newer. */
    fun nextId() = ++lastId

    val users = linkedMapOf<Int, User>()
    val sessions = mutableMapOf<String, Int>()
    val resetTokens = mutableMapOf<String, Int>()
    val verifyTokens = mutableMapOf<String, Int>()
    /** (blocker id, blocked id) -> when */
    val blocks = linkedMapOf<Pair<Int, Int>, Long>()
    /** (reporter id, target type, target id) -> report id */
    val reports = mutableMapOf<Triple<Int, String, Int>, Int>()
    val blobs = mutableMapOf<String, Blob>()
    val conversations = linkedMapOf<Int, Conversation>()
    val messages = linkedMapOf<Int, Message>()
    val shoppingLists = linkedMapOf<Int, ShoppingList>()
    val threads = linkedMapOf<Int, ForumThread>()
    val replies = linkedMapOf<Int, ThreadReply>()
    val notes = linkedMapOf<Int, ThreadNote>()

    fun userNamed(name: String) = users.values.firstOrNull { it.username.equals(name, ignoreCase = true) }
    fun userWithEmail(email: String) = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }
    fun user(id: Int) = users.getValue(id)
}

internal val gson = GsonBuilder().disableHtmlEscaping().create()
private val random = SecureRandom()
private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

internal fun now() = System.currentTimeMillis()
internal fun fmt(ms: Long): String = timeFormat.format(Instant.ofEpochMilli(ms))
internal fun newToken(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

/** Kotlin values to JSON; null map entries are dropped, like the client's Gson does. */
internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray().apply { value.forEach { add(json(it)) } }
    is Map<*, *> -> JsonObject().apply { value.forEach { (k, v) -> if (v != null) add(k.toString(), json(v)) } }
    else -> gson.toJsonTree(value)
}

internal fun obj(vararg fields: Pair<String, Any?>) = JsonObject().apply {
    fields.forEach { (key, value) -> if (value != null) add(key, json(value)) }
}

internal fun fileUrl(name: String) = if (name.isEmpty()) "" else "files/$name"
internal fun profileUrl(user: User) = "users/${user.username}"

internal fun BuboStubServer.avatarFields(user: User?, prefix: String = ""): Array<Pair<String, Any?>> {
    val name = user?.avatar.orEmpty()
    return arrayOf(
        "${prefix}avatar_filename" to name,
        "${prefix}avatar_url" to fileUrl(name),
        "${prefix}avatar_absolute_url" to name.ifEmpty { null }?.let { baseUrl + fileUrl(it) },
    )
}

internal fun BuboStubServer.profileFields(user: User, prefix: String = ""): Array<Pair<String, Any?>> = arrayOf(
    "${prefix}profile_url" to profileUrl(user),
    "${prefix}profile_absolute_url" to baseUrl + profileUrl(user),
)

internal fun BuboStubServer.userJson(user: User) = obj(
    "id" to user.id,
    "username" to user.username,
    *avatarFields(user),
    *profileFields(user),
    "email" to user.email,
    "has_email" to user.email.isNotEmpty(),
    "is_email_verified" to user.emailVerified,
    "email_verification_required" to false,
    "is_restricted" to false,
    "is_suspended" to false,
    "is_moderator" to false,
)

internal fun BuboStubServer.searchUserJson(user: User) = obj(
    "id" to user.id,
    "username" to user.username,
    *avatarFields(user),
    "url" to profileUrl(user),
    "absolute_url" to baseUrl + profileUrl(user),
)

/** Keeps an uploaded multipart part; the MIME type falls back to the filename, then the bytes. */
internal fun BuboStubServer.storeUpload(part: Part?, ownerId: Int, conversationId: Int?): Blob {
    if (part == null || part.bytes.isEmpty()) fail(400, "Choose a file to upload.")
    val original = part.filename?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "upload"
    val mime = part.contentType?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() && it != "application/octet-stream" }
        ?: URLConnection.guessContentTypeFromName(original)
        ?: URLConnection.guessContentTypeFromStream(ByteArrayInputStream(part.bytes))
        ?: "application/octet-stream"
    val extension = original.substringAfterLast('.', "").takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) }
    val name = newToken().take(20) + extension?.let { ".$it" }.orEmpty()
    return Blob(name, original, mime, part.bytes, ownerId, conversationId).also { store.blobs[name] = it }
}

internal fun uploadedJson(blob: Blob) = obj(
    "stored_filename" to blob.name,
    "original_filename" to blob.originalName,
    "mime_type" to blob.mime,
    "file_size_bytes" to blob.bytes.size.toLong(),
)

internal fun BuboStubServer.attachmentJson(blob: Blob, url: String) = obj(
    "url" to url,
    "absolute_url" to baseUrl + url,
    "mime_type" to blob.mime,
    "original_filename" to blob.originalName,
    "file_size_bytes" to blob.bytes.size.toLong(),
)
