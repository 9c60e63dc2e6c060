/*
 * Drives the Chats screen of MainActivity under Robolectric. The top-level helpers seed users,
 * groups and private chats straight through the stub server's in-process request calls. Each test
 * seeds first, then calls launchApp, so the app's first load already sees that data. It then acts
 * on the Compose tree by visible text, polling with waitForText or gone before each assertion. The
 * helpers are internal so the other chat tests in this package reuse them.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lorrero.app.BuboTestBackend
import rs.lorrero.app.BuboTestBackend.uniqueName
import rs.lorrero.app.waitForText

/** Signs [me] in and registers [others] on the stub; returns the others' ids. */
internal fun chatPeople(me: String, vararg others: String): List<Int> {
    // Signing in comes first: the stub's request throws IllegalArgumentException for an asUser
    // name it has no user for, so me must exist before the search below runs as me.
    BuboTestBackend.signInAs(me)
    return others.map { name ->
        BuboTestBackend.registerUser(name)
        // The search may list more than one user, so the entry whose username equals name exactly
        // is taken. first throws NoSuchElementException when none does, which fails the test at
        // setup.
        BuboTestBackend.server.request("GET", "api/search?q=$name", asUser = me)
            .asJsonObject["users"].asJsonArray.map { it.asJsonObject }.first { it["username"].asString == name }["id"].asInt
    }
}

internal fun createGroup(me: String, name: String, ids: List<Int>) {
    // The reply is dropped. A non-2xx status still fails the test, because request throws
    // IllegalStateException with the status and error.
    BuboTestBackend.server.request("POST", "api/conversations", mapOf("name" to name, "member_ids" to ids), asUser = me)
}

/** Returns the conversation's id. */
internal fun openPrivateChat(me: String, other: String): Int =
    BuboTestBackend.server.request("POST", "api/private_chat", mapOf("username" to other), asUser = me).asJsonObject["conversation_id"].asInt

/** The Chats screen through MainActivity against the stub backend, signed in. */
@RunWith(RobolectricTestRunner::class)
class BuboChatListTest {
    /**
     * An empty compose rule starts no activity of its own. Nodes exist only after launchApp starts
     * MainActivity, so every test launches before touching the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Polls for up to 10 s until no node shows text, so a row that leaves only after the list
     * recomposes is still caught.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun theListShowsTwoChatsAndSearchAndAFilterChipNarrowIt() {
        val (me, alex, bo) = listOf(uniqueName("me"), uniqueName("alex"), uniqueName("bo"))
        // Crew gets alex and bo as members. Together with the private chat to alex below, the list
        // starts with two conversations: one group and one direct.
        createGroup(me, "Crew", chatPeople(me, alex, bo))
        openPrivateChat(me, alex)
        BuboTestBackend.launchApp()
        rule.waitForText(alex)
        rule.onNodeWithText("Crew").assertExists()
        // The test expects "rew" to hide alex's direct chat and keep Crew.
        rule.onNodeWithText("Search chats").performTextInput("rew")
        gone(alex)
        rule.onNodeWithText("Crew").assertExists()
        // Clear empties the search first, so the chip below filters the full list. "Direct (1)"
        // carries the count of direct chats, here the single one with alex.
        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("Direct (1)").performClick()
        gone("Crew")
        rule.onNodeWithText(alex).assertExists()
    }

    @Test
    fun aNewDirectChatOpensTheConversation() {
        val (me, alex) = listOf(uniqueName("me"), uniqueName("alex"))
        // Only the users exist here and no conversation, so "Open chat" has to create the private
        // chat.
        chatPeople(me, alex)
        BuboTestBackend.launchApp()
        rule.waitForText("New")
        rule.onNodeWithText("New").performClick()
        rule.onNodeWithText("Search people").performTextInput(alex)
        rule.waitForText("1 result")
        rule.onNodeWithText("Open chat").performClick()
        // Success means the "Private chat" screen shows and the "Start chat" dialog has closed.
        rule.waitForText("Private chat")
        gone("Start chat")
        rule.onNodeWithText(alex).assertExists()
    }

    @Test
    fun aNewGroupOfTwoPeopleIsCreatedAndOpened() {
        val (me, alex, bo) = listOf(uniqueName("me"), uniqueName("alex"), uniqueName("bo"))
        chatPeople(me, alex, bo)
        BuboTestBackend.launchApp()
        rule.waitForText("New")
        rule.onNodeWithText("New").performClick()
        rule.onNodeWithText("Group").performClick()
        rule.onNodeWithText("Group name").performTextInput("Hikers")
        // performTextInput adds to what the field already holds. Clear after each Add lets the
        // next name start from an empty field. "1 result" confirms the search found only that
        // person before Add.
        for (name in listOf(alex, bo)) {
            rule.onNodeWithText("Search people").performTextInput(name)
            rule.waitForText("1 result")
            rule.onNodeWithText("Add").performClick()
            rule.onNodeWithText("Clear").performClick()
        }
        // "2 selected" confirms both adds took effect before Create is pressed.
        rule.waitForText("2 selected")
        rule.onNodeWithText("Create").performClick()
        rule.waitForText("Hikers")
        // "Info" is what the test takes as the opened group conversation, beyond the name "Hikers"
        // appearing.
        rule.waitForText("Info")
    }

    @Test
    fun aMemberIsAddedToAGroup() {
        val (me, alex, bo, cara) = listOf(uniqueName("me"), uniqueName("alex"), uniqueName("bo"), uniqueName("cara"))
        // take(2) keeps alex and bo as members and leaves cara out, so she can be added through
        // the UI.
        createGroup(me, "Crew", chatPeople(me, alex, bo, cara).take(2))
        BuboTestBackend.launchApp()
        rule.waitForText("Crew")
        rule.onNodeWithText("Crew").performClick()
        rule.waitForText("Info")
        rule.onNodeWithText("Info").performClick()
        // Waiting for bo shows the member list has loaded before "Add people" is pressed.
        rule.waitForText(bo)
        rule.onNodeWithText("Add people").performClick()
        rule.onNodeWithText("Search people").performTextInput(cara)
        rule.waitForText("Add")
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("Add selected").performClick()
        // Back on the members screen, found by its "Filter members" field, cara must now be
        // listed.
        rule.waitForText("Filter members")
        rule.waitForText(cara)
    }

    @Test
    fun aUsersProfileOpensFromTheMembersAndBlocksThem() {
        val (me, alex) = listOf(uniqueName("me"), uniqueName("alex"))
        chatPeople(me, alex)
        // The private chat puts alex's name in the list, and the test clicks it to open that chat.
        openPrivateChat(me, alex)
        BuboTestBackend.launchApp()
        rule.waitForText(alex)
        rule.onNodeWithText(alex).performClick()
        rule.waitForText("Info")
        rule.onNodeWithText("Info").performClick()
        rule.waitForText("Member")
        rule.onNodeWithText("Member").performClick()
        rule.waitForText("Available for private chat")
        rule.onNodeWithText("Block user").performClick()
        rule.waitForText("You blocked private chats with this person.")
        // onLast accepts one or more nodes with this text and asserts on the last. onNodeWithText
        // would fail if the label appeared twice.
        rule.onAllNodesWithText("Unblock user").onLast().assertExists()
    }
}
