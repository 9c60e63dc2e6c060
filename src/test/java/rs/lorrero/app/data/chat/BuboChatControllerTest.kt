/*
 * Drives the chat controller and its repository over HTTP against a stub server. Session cookies
 * are held in a cookie jar built on the app context. Each test registers a friend directly on the
 * stub and registers mila through the auth repository, then opens their private chat. The tests
 * read the controller's state right after each suspending call, so they rely on every call having
 * finished its network work and updated the state before it returns.
 */
package rs.lorrero.app.data.chat

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lorrero.app.data.network.BuboApiClient
import rs.lorrero.app.data.network.BuboApiConfig
import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboAuthRepository
import rs.lorrero.app.data.network.BuboCookieJar
import rs.lorrero.app.stub.BuboStubServer

/** The chat controller over the real repository, signed in to a fresh stub server per test. */
@RunWith(RobolectricTestRunner::class)
class BuboChatControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The server starts while the instance is built, and JUnit builds one instance per test
     * method, so each test gets its own server; stopStub ends it after the test.
     */
    private val stub = BuboStubServer().start()
    private val cookieJar = BuboCookieJar(context)
    /**
     * The service sends and stores cookies through this jar, which is how the registration below
     * leaves later controller calls signed in as mila.
     */
    private val service = BuboApiClient.createService(BuboApiConfig(baseUrl = stub.baseUrl), cookieJar)

    @After
    fun stopStub() = stub.stop()

    /**
     * Every call builds a fresh controller over the same stored conversation preferences, and that
     * is how an app restart is simulated.
     */
    private fun newController() = BuboChatController(BuboChatRepository(service), BuboConversationPreferences(context))

    /** Registers [friend] on the stub and "mila" through the app, then opens their private chat. */
    private suspend fun signedInChatWith(friend: String): BuboChatController {
        // The friend is created directly on the stub, outside the app's client and its cookie jar.
        stub.request("POST", "api/register", mapOf("username" to friend, "email" to "$friend@example.com", "password" to "secret"))
        assertTrue(BuboAuthRepository(service, cookieJar).register("mila", "mila@example.com", "secret") is BuboApiResult.Success)
        return newController().apply {
            openPrivateChat(friend)
            assertEquals(friend, state.value.selectedConversation?.otherUsername)
        }
    }

    @Test
    fun sentMessageComesBackAndAnOfflineSendSurvivesARestartUntilRetried() = runBlocking {
        val chat = signedInChatWith("bojan")
        // The message read back has no surrounding spaces, so the text is trimmed before it is
        // sent.
        chat.sendMessage("  Hello Bojan ")
        assertEquals("Hello Bojan", chat.state.value.messages.last().message)

        // The port is kept so the server can come back at the same address that the service was
        // built for.
        val port = stub.port
        stub.stop()
        // With the server stopped, the send fails but is kept as a pending send with Failed status
        // instead of being dropped.
        chat.sendMessage("Are you there?")
        val pending = chat.state.value.pendingSends.single()
        assertEquals(BuboPendingSendStatus.Failed, pending.status)

        // A new controller over the same preferences, with the server still down.
        val restarted = newController()
        // With the server still down, the list still shows bojan and a refresh error is set, and
        // the failed send is reloaded from the shared preferences.
        restarted.loadConversations()
        assertEquals(listOf("bojan"), restarted.state.value.conversations.map { it.name })
        assertNotNull(restarted.state.value.conversationRefreshError)
        assertEquals(listOf("Are you there?"), restarted.state.value.pendingSends.map { it.message })

        stub.start(port)
        // Retrying by local id delivers the message and removes it from the stored pending sends.
        restarted.retryPendingSend(pending.localId)
        assertEquals(emptyList<BuboPendingSend>(), BuboConversationPreferences(context).loadPendingSends())
        restarted.selectConversation(restarted.state.value.conversations.single())
        // Selecting the conversation loads both messages from the server in the order they were
        // sent.
        assertEquals(listOf("Hello Bojan", "Are you there?"), restarted.state.value.messages.map { it.message })
    }

    @Test
    fun blockedPrivateChatRefusesToSendAndKeepsTheDraft() = runBlocking {
        val chat = signedInChatWith("bojan")
        // Acting as bojan on the stub, blocks private messages from mila.
        stub.request("POST", "api/users/mila/private-chat-block", asUser = "bojan")
        // The refused send sets a readable error, keeps the text as that conversation's draft and
        // creates no pending send, unlike the offline case.
        chat.sendMessage("Hi")
        val state = chat.state.value
        assertEquals("bojan is not accepting private messages from you.", state.sendError)
        assertEquals("Hi", state.messageDrafts[state.selectedConversation!!.id])
        assertEquals(emptyList<BuboPendingSend>(), state.pendingSends)
    }

    @Test
    fun tickedShoppingItemRecordsWhoBoughtIt() = runBlocking {
        val chat = signedInChatWith("bojan")
        chat.createShoppingList("Groceries")
        // Creating a list selects it, so its id is ready for adding the item.
        chat.addShoppingListItem(chat.state.value.selectedShoppingListId!!, "Milk")
        // Ticking the item must record the signed-in user as the buyer and leave no shopping-list
        // error.
        chat.updateShoppingListItem(chat.state.value.shoppingLists.single().items.single(), isPurchased = true)
        val item = chat.state.value.shoppingLists.single().items.single()
        assertTrue(item.isPurchased)
        assertEquals("mila", item.purchasedByUsername)
        assertNull(chat.state.value.shoppingListError)
    }
}
