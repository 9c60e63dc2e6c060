// Test stand-in for the app's backend, which can't be had here: the public server class, its HTTP
// plumbing (routing, JSON and multipart bodies, session cookie) and the APK update endpoints.
package rs.lorrero.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest

/**
 * In-memory BUBO backend on 127.0.0.1. State lives in the instance, so it survives stop() and a later
 * start(samePort). Every handler runs under one lock.
 */
class BuboStubServer {
    internal val store = StubStore()
    private val lock = Any()
    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null

    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Token of the last password-reset link "mailed" (also printed to stdout). */
    @Volatile var lastPasswordResetToken: String? = null
    /** Token of the last verification link "mailed" (GET verify-email?token=... uses it). */
    @Volatile var lastVerificationToken: String? = null

    @Volatile var apkVersionCode: Int = 2
    @Volatile var apkBuildType: String? = null
    /** When set, the manifest reports this instead of the real SHA-256 of [apkBytes]. */
    @Volatile var apkSha256Override: String? = null
    @Volatile var apkBytes: ByteArray = "BUBO stub APK\n".toByteArray()

    init {
        accountRoutes()
        chatRoutes()
        threadRoutes()
        for (path in listOf("api/android/latest", "static/android/bubo-android.json")) {
            route("GET $path") { manifest() }
        }
        for (path in listOf("api/android/bubo-latest.apk", "static/android/bubo-latest.apk")) {
            route("GET $path") { Reply(null, bytes = apkBytes, contentType = "application/vnd.android.package-archive") }
        }
    }

    fun start(port: Int = 0): BuboStubServer {
        check(http == null) { "BuboStubServer is already running on port ${this.port}" }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            try { serve(exchange) } finally { exchange.close() }
        }
        server.start()
        http = server
        this.port = server.address.port
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /**
     * Runs the same handler code in-process, signed in as [asUser] (or anonymous when null). [path]
     * is relative to [baseUrl] and may carry a query string. [body] is turned into JSON (maps, lists,
     * DTOs); a Map holding ByteArray values is sent as multipart instead (ByteArray -> file part with
     * filename "upload", anything else -> text part). Returns the JSON reply; for raw-byte routes
     * {"content_type", "content_length"}. Throws IllegalStateException("<status>: <error>") on non-2xx.
     */
    fun request(method: String, path: String, body: Any? = null, asUser: String? = null): JsonElement {
        val reply = synchronized(lock) {
            val user = asUser?.let { store.userNamed(it) ?: throw IllegalArgumentException("No stub user named $it") }
            val parts = if (body is Map<*, *> && body.values.any { it is ByteArray }) {
                body.entries.associate { (k, v) ->
                    k.toString() to if (v is ByteArray) Part("upload", null, v) else Part(null, "text/plain", v.toString().toByteArray())
                }
            } else emptyMap()
            val json = if (body == null || parts.isNotEmpty()) JsonObject() else json(body) as? JsonObject
                ?: throw IllegalArgumentException("request body must serialize to a JSON object")
            dispatch(method.uppercase(), path.substringBefore('?'), path.substringAfter('?', "").ifEmpty { null }, json, parts, user, null)
        }
        check(reply.status in 200..299) { "${reply.status}: ${reply.json?.get("error")?.asString}" }
        return reply.json ?: obj("content_type" to reply.contentType, "content_length" to reply.bytes?.size)
    }

    internal fun route(spec: String, handler: (Call) -> Reply) {
        routes += Route(spec, handler)
    }

    private fun manifest(): Reply {
        val bytes = apkBytes
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return ok(
            "version_code" to apkVersionCode,
            "version_name" to "$apkVersionCode.0",
            "apk_url" to "bubo-latest.apk",
            "build_type" to apkBuildType,
            "apk_exists" to true,
            "apk_size_bytes" to bytes.size.toLong(),
            "apk_size_mb" to bytes.size / 1048576.0,
            "apk_sha256" to (apkSha256Override ?: sha),
            "notes" to "BUBO $apkVersionCode.0 (stub build)",
        )
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            val raw = exchange.requestBody.readBytes()
            var json = JsonObject()
            var parts = emptyMap<String, Part>()
            if (contentType.startsWith("multipart/form-data", ignoreCase = true)) {
                parts = parseMultipart(contentType, raw)
            } else if (raw.isNotEmpty()) {
                json = runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)) }.getOrNull() as? JsonObject
                    ?: fail(400, "The request body must be a JSON object.")
            }
            val token = exchange.requestHeaders["Cookie"].orEmpty()
                .flatMap { it.split(';') }
                .map { it.trim() }
                .firstOrNull { it.startsWith("session_token=") }
                ?.substringAfter('=')
            synchronized(lock) {
                val user = token?.let { store.sessions[it] }?.let { store.users[it] }
                dispatch(exchange.requestMethod, exchange.requestURI.rawPath, exchange.requestURI.rawQuery, json, parts, user, token)
            }
        } catch (e: HttpError) {
            Reply(obj("error" to e.message), e.status)
        }
        val bytes = reply.bytes ?: gson.toJson(reply.json).toByteArray()
        exchange.responseHeaders.add("Content-Type", reply.contentType ?: "application/json; charset=utf-8")
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun dispatch(
        method: String,
        rawPath: String,
        rawQuery: String?,
        body: JsonObject,
        parts: Map<String, Part>,
        user: User?,
        token: String?,
    ): Reply = try {
        val segments = rawPath.split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        val query = rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val call = Call(query, body, parts, user, token)
        val route = routes.firstOrNull { r -> r.match(method, segments)?.also { call.params = it } != null }
            ?: fail(404, "Not found.")
        route.handler(call)
    } catch (e: HttpError) {
        Reply(obj("error" to e.message), e.status)
    } catch (e: RuntimeException) {
        e.printStackTrace()
        Reply(obj("error" to "Stub server error: $e"), 500)
    }

    private fun parseMultipart(contentType: String, raw: ByteArray): Map<String, Part> {
        val boundary = contentType.substringAfter("boundary=", "").substringBefore(';').trim('"')
        if (boundary.isEmpty()) fail(400, "The upload is missing its multipart boundary.")
        val parts = mutableMapOf<String, Part>()
        // ISO-8859-1 maps bytes 1:1 to chars, so part bodies convert back unchanged.
        for (chunk in String(raw, Charsets.ISO_8859_1).split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val headers = chunk.substring(0, headerEnd).lines()
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: continue
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
            val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                ?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }
            val type = headers.firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(':')?.trim()
            val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
            parts[name] = Part(filename, type, content.toByteArray(Charsets.ISO_8859_1))
        }
        return parts
    }
}

internal class HttpError(val status: Int, override val message: String) : RuntimeException(message)

internal fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)

internal class Part(val filename: String?, val contentType: String?, val bytes: ByteArray)

internal class Reply(
    val json: JsonObject?,
    val status: Int = 200,
    val bytes: ByteArray? = null,
    val contentType: String? = null,
    val headers: Map<String, String> = emptyMap(),
)

/** A 200 JSON reply: {"status": "ok", ...}; null values are left out. */
internal fun ok(vararg fields: Pair<String, Any?>) = Reply(obj("status" to "ok", *fields))

/** One request as the handlers see it; params are the {} segments of the matched route. */
internal class Call(
    val query: Map<String, String>,
    private val body: JsonObject,
    val parts: Map<String, Part>,
    private val user: User?,
    val token: String?,
) {
    var params: List<String> = emptyList()

    fun me(): User = user ?: fail(401, "Sign in to continue.")
    fun id(index: Int = 0): Int = params[index].toIntOrNull() ?: fail(404, "Not found.")
    fun str(key: String): String = (body.get(key) as? JsonPrimitive)?.asString ?: ""
    fun int(key: String): Int? = str(key).toIntOrNull()
    fun bool(key: String): Boolean = (body.get(key) as? JsonPrimitive)?.asBoolean ?: false
    fun ints(key: String): List<Int> = (body.get(key) as? JsonArray)
        ?.map { (it as? JsonPrimitive)?.asString?.toIntOrNull() ?: fail(400, "$key must be a list of ids.") }
        .orEmpty()
    fun field(name: String): String? = parts[name]?.let { String(it.bytes, Charsets.UTF_8).trim() }
}

internal class Route(spec: String, val handler: (Call) -> Reply) {
    private val method = spec.substringBefore(' ')
    private val segments = spec.substringAfter(' ').split('/')

    fun match(method: String, path: List<String>): List<String>? {
        if (method != this.method || path.size != segments.size) return null
        val params = mutableListOf<String>()
        for ((pattern, actual) in segments.zip(path)) {
            if (pattern == "{}") params += actual else if (pattern != actual) return null
        }
        return params
    }
}
