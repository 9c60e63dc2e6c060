/*
 * Checks the cookie-based session handling of the auth repository and cookie jar against the
 * shared test backend. Registering or signing in stores the session cookie in a jar kept through
 * the app context, so a second jar over the same context sends it too. Logout followed by clear
 * removes the cookie, and so does a 401 after a password reset. The other tests check that cookies
 * reach only matching hosts and that a failure carries the server's status and error text.
 */
package rs.lorrero.app.data.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lorrero.app.BuboTestBackend

/** The session and error rules the app's repositories rest on, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class BuboSessionWireTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val config = BuboTestBackend.config()
    private val cookieJar = BuboCookieJar(context)
    private val auth = BuboAuthRepository(BuboApiClient.createService(config, cookieJar), cookieJar)

    @Test
    fun sessionCookieIsKeptSentAndCleared() = runBlocking {
        // uniqueName gives each test its own user on the shared backend.
        val name = BuboTestBackend.uniqueName("wire")
        assertTrue(auth.register(name, "$name@mail.example", "pw12345") is BuboApiResult.Success)
        // Another jar over the same stored cookies sends the session on its own requests.
        val chat = BuboApiClient.createService(config, BuboCookieJar(context))
        assertTrue(chat.conversations().isSuccessful)
        // me() answers with the registered user, so the server knows the session as well.
        assertEquals(name, (auth.me() as BuboApiResult.Success).data.username)

        auth.logout()
        // After logout and an explicit clear, no Cookie header is produced for the backend.
        cookieJar.clear()
        assertNull(cookieJar.cookieHeaderFor(config.baseUrl))
        assertTrue(auth.login(name, "pw12345") is BuboApiResult.Success)
        // A fresh login stores a new session cookie.
        assertNotNull(cookieJar.cookieHeaderFor(config.baseUrl))

        // A completed password reset ends the server's sessions: the next me() gets 401 and
        // clears the stored cookie.
        assertTrue(auth.requestPasswordReset("$name@mail.example") is BuboApiResult.Success)
        // The reset token is read from the server object, which records the last token it issued.
        assertTrue(auth.completePasswordReset(BuboTestBackend.server.lastPasswordResetToken!!, "pw23456") is BuboApiResult.Success)
        val expired = auth.me() as BuboApiResult.Failure
        assertEquals(401, expired.code)
        assertNull(cookieJar.cookieHeaderFor(config.baseUrl))
    }

    @Test
    fun storedCookiesGoOnlyToTheirOwnHosts() = runBlocking {
        val name = BuboTestBackend.uniqueName("host")
        assertTrue(auth.register(name, "$name@mail.example", "pw12345") is BuboApiResult.Success)
        // The session cookie was set without a domain, so it belongs to the backend's host alone.
        assertNull(cookieJar.cookieHeaderFor("http://media.example/avatar.png"))
        assertNotNull(cookieJar.cookieHeaderFor(config.baseUrl))

        // A domain cookie is not sent to a host outside its domain, and stays for its own hosts.
        val site = "https://app.example.com/".toHttpUrl()
        // Saves a cookie with Domain=example.com, as if app.example.com had set it.
        cookieJar.saveFromResponse(site, listOf(Cookie.parse(site, "pref=dark; Domain=example.com; Path=/")!!))
        assertNull(cookieJar.cookieHeaderFor("https://media.example.net/"))
        // cdn.example.com lies inside the cookie's domain, so the header is just the name=value
        // pair.
        assertEquals("pref=dark", cookieJar.cookieHeaderFor("https://cdn.example.com/"))
    }

    @Test
    fun failureCarriesTheServersError() = runBlocking {
        val failure = auth.login(BuboTestBackend.uniqueName("nobody"), "wrong") as BuboApiResult.Failure
        assertEquals(401, failure.code)
        // Sends a failing login through the server object's own request helper. Its exception
        // message carries the server's error after ": ", and the text after the first separator is
        // what the app's Failure must hold.
        val serverError = BuboTestBackend.server.runCatching { request("POST", "api/login", mapOf("username" to "x", "password" to "y")) }
            .exceptionOrNull()?.message.orEmpty().substringAfter(": ")
        assertEquals(serverError, failure.message)
    }
}
