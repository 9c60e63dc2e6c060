/*
 * Exercises an open private conversation from end to end under Robolectric. Each test creates two
 * users on the stub backend, opens their chat, launches MainActivity and taps into the chat from
 * the list. Messages go through the composer, whose "Message" placeholder returns once the field
 * is cleared after a send. Bubbles are found by their text and tapped to reach the message
 * actions. An offline send is produced by stopping the server, and a picked image by faking the
 * activity result and the content resolver.
 */
package rs.lorrero.app.ui.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lorrero.app.BuboTestBackend
import rs.lorrero.app.BuboTestBackend.uniqueName
import rs.lorrero.app.waitForText

/** The open conversation through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class BuboChatConversationTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Unique names per test instance keep users apart on the shared backend.
     */
    private val me = uniqueName("me")
    private val alex = uniqueName("alex")

    /** Opens a private chat of [me] with [alex]; [before] runs on the stub with the conversation id first. */
    private fun openChat(before: (Int) -> Unit = {}) = run {
        chatPeople(me, alex)
        before(openPrivateChat(me, alex))
        // Returns the launched scenario once the chat is open from the list and its composer
        // placeholder shows.
        BuboTestBackend.launchApp().also {
            rule.waitForText(alex)
            rule.onNodeWithText(alex).performClick()
            rule.waitForText("Message")
        }
    }

    /** Sends [text] and waits until the field is empty again. */
    private fun send(text: String) {
        rule.onNodeWithText("Message").performTextInput(text)
        rule.onNodeWithText("Send").performClick()
        // The placeholder returns only after the field is cleared, and the text must then appear
        // in the list, so the next send starts after this one has landed.
        rule.waitForText("Message")
        rule.waitForText(text)
    }

    /**
     * Vertical position within the root, used to compare the order of items on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().top

    @Test
    fun twoMessagesShowInOrderUnderADateSeparator() {
        openChat()
        send("first one")
        send("second one")
        // The separator is expected in the default locale's medium date format for today.
        val today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date())
        rule.waitForText(today)
        // A smaller top value is higher on screen, so the order must be the separator, then the
        // older message, then the newer one.
        assertTrue(top(today) < top("first one") && top("first one") < top("second one"))
    }

    @Test
    fun aMessageIsEditedThenDeleted() {
        openChat()
        send("typo here")
        rule.onNodeWithText("typo here").performClick()
        rule.onNodeWithText("Edit").performClick()
        // Targets the editable field holding the old text, not the bubble that shows the same
        // text.
        rule.onNode(hasSetTextAction() and hasText("typo here")).performTextReplacement("fixed text")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("edited", substring = true)
        // Waits until the dialog titled "Edit message" has closed before tapping the bubble again.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Edit message").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("fixed text").performClick()
        rule.onNodeWithText("Delete").performClick()
        // The second Delete confirms the first.
        rule.onNodeWithText("Delete").performClick()
        // The deleted message shows a placeholder in place of its text.
        rule.waitForText("Message deleted")
    }

    @Test
    fun aReactionShowsUnderTheMessage() {
        openChat()
        send("react to me")
        rule.onNodeWithText("react to me").performClick()
        rule.onNodeWithText("👍").performClick()
        // The reaction is listed with the name of the user who reacted.
        rule.waitForText("👍 $me")
    }

    @Test
    fun anotherUsersMessageIsReportedWithAReason() {
        // Alex posts before launch, so the message is already there when the chat opens and
        // belongs to another user.
        openChat { id ->
            BuboTestBackend.server.request("POST", "api/messages", mapOf("conversation_id" to id, "message" to "rude words"), asUser = alex)
        }
        rule.waitForText("rude words")
        rule.onNodeWithText("rude words").performClick()
        rule.onNodeWithText("Report message").performClick()
        rule.onNodeWithText("Harassment").performClick()
        rule.onNodeWithText("Send report").performClick()
        rule.waitForText("Report sent. Thank you.")
    }

    @Test
    fun aSendWhileTheServerIsDownIsPendingAndRetryDeliversIt() {
        openChat()
        BuboTestBackend.whileServerIsDown {
            rule.onNodeWithText("Message").performTextInput("offline hello")
            rule.onNodeWithText("Send").performClick()
            // The failure notice must appear while the server is still down.
            rule.waitForText("Couldn't send", substring = true)
        }
        rule.onNodeWithText("Retry").performClick()
        // Both the failure text and the in-progress text must be gone before the delivered message
        // is checked.
        rule.waitUntil(10_000) { listOf("Couldn't send", "Retrying…").all { rule.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isEmpty() } }
        rule.waitForText("offline hello")
    }

    @Test
    fun aPickedImageIsSentAndOpensTheViewer() {
        val scenario = openChat()
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Choose photo").performClick()
        // A content URI for which the resolver is given a stream below.
        val uri = Uri.parse("content://rs.lorrero.test/pic.png")
        // An 8 by 8 PNG encoded in memory serves as the picked image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        scenario.onActivity { activity ->
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
            // Takes the picker intent the app started and answers it with the URI, as a photo
            // picker would.
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitForText("Ready to send")
        rule.onNodeWithText("Send").performClick()
        // The sent image appears as an attachment with this content description.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Image attachment").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Image attachment").performClick()
        rule.waitForText("Close")
        // The viewer shows the position among the images, and there is one image here.
        rule.onNodeWithText("1 / 1").assertExists()
    }
}
