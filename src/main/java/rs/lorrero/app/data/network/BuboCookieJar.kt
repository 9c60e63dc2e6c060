/*
 * Persists OkHttp cookies in a private SharedPreferences file, one string per cookie keyed by
 * domain, path and name. Saving writes each cookie's serialized form and deletes keys whose cookie
 * is empty or already expired. Loading re-parses every stored entry, returns those matching the
 * request URL and prunes unparseable or stale ones. Saving, loading and clear() share one lock per
 * instance, and cookieHeaderFor reuses loadForRequest to build a Cookie header outside OkHttp.
 */
package rs.lorrero.app.data.network

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class BuboCookieJar private constructor(
    private val preferences: SharedPreferences,
) : CookieJar {

    private val lock = Any()

    /**
     * The application context is used so the jar does not hold a shorter-lived context.
     */
    constructor(context: Context) : this(
        preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
    )

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val editor = preferences.edit()
            cookies.forEach { cookie ->
                val key = cookie.storageKey()
                // An empty value or a past expiry removes any copy stored earlier under the same
                // key.
                if (cookie.value.isEmpty() || cookie.expiresAt <= now) {
                    editor.remove(key)
                } else {
                    // toString() gives a Set-Cookie style string that Cookie.parse reads back in
                    // loadForRequest.
                    editor.putString(key, cookie.toString())
                }
            }
            // apply() updates the in-memory map at once, so a following load sees these changes
            // before the disk write ends.
            editor.apply()
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // Unparseable, empty or expired entries are removed from storage afterwards.
            val obsoleteKeys = mutableListOf<String>()
            // Non-String values are skipped without being pruned.
            val cookies = preferences.all.mapNotNull { (key, value) ->
                val cookieString = value as? String ?: return@mapNotNull null
                // Each entry is parsed against its own stored domain, not the request's host, so a
                // host-only cookie keeps its host and a domain cookie survives a request elsewhere.
                val origin = runCatching { HttpUrl.Builder().scheme("https").host(key.substringBefore('|')).build() }.getOrNull()
                val cookie = origin?.let { Cookie.parse(it, cookieString) }
                when {
                    cookie == null -> {
                        obsoleteKeys += key
                        null
                    }
                    // This drops cookies that have expired since they were saved.
                    cookie.value.isEmpty() || cookie.expiresAt <= now -> {
                        obsoleteKeys += key
                        null
                    }
                    cookie.matches(url) -> cookie
                    else -> null
                }
            }

            // Editing only when something is stale avoids a write on every request.
            if (obsoleteKeys.isNotEmpty()) {
                val editor = preferences.edit()
                obsoleteKeys.forEach(editor::remove)
                editor.apply()
            }

            return cookies
        }
    }

    fun clear() {
        synchronized(lock) {
            preferences.edit().clear().apply()
        }
    }

    fun cookieHeaderFor(url: String): String? {
        // An unparseable URL yields null rather than an empty header.
        val httpUrl = url.toHttpUrlOrNull() ?: return null
        // Two matches a=1 and b=2 give "a=1; b=2"; no matches give "", which becomes null.
        return loadForRequest(httpUrl)
            .joinToString("; ") { cookie -> "${cookie.name}=${cookie.value}" }
            .ifBlank { null }
    }

    private fun Cookie.storageKey(): String {
        // For example "example.com|/|sid"; loadForRequest takes the text before the first '|' as
        // the domain.
        return "$domain|$path|$name"
    }

    companion object {
        private const val PREFERENCES_NAME = "bubo_api_cookies"
    }
}
