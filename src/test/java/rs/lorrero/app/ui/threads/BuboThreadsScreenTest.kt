/*
 * Drives the Threads tab of MainActivity under Robolectric against the stub server. Threads,
 * attachments and follows are seeded on the server before launch, mostly as a second user. The
 * tests filter the list, post a thread with an image, work through a thread's detail screen and
 * check two refusals. File picks are simulated by registering bytes for a content Uri on the
 * shadow ContentResolver and returning that Uri as the picker activity's result. The png bytes
 * serve both as a seeded attachment and as a picked image.
 */
package rs.lorrero.app.ui.threads

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.util.Base64
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lorrero.app.BuboTestBackend
import rs.lorrero.app.MainActivity
import rs.lorrero.app.waitForText

/** The Threads tab through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class BuboThreadsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server get() = BuboTestBackend.server
    /** A 1x1 PNG. */
    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")

    /** Signs [me] in, runs [prepare] on the stub, starts the app and opens the Threads tab. */
    private fun openThreads(me: String, prepare: () -> Unit = {}): ActivityScenario<MainActivity> {
        // Signing in comes before prepare, because prepare's requests run as me and the stub's
        // request rejects unknown asUser names. prepare runs before launchApp, so the first list
        // load sees its data.
        BuboTestBackend.signInAs(me)
        prepare()
        val scenario = BuboTestBackend.launchApp()
        rule.waitForText("Threads")
        rule.onNodeWithText("Threads").performClick()
        rule.waitForText("Search threads")
        return scenario
    }

    /**
     * Every thread's body is "About <title>", which the detail test waits for. The returned value
     * is the new thread's id from the reply.
     */
    private fun postThread(author: String, title: String, extra: Map<String, String> = emptyMap()): Int =
        server.request("POST", "api/threads", mapOf("title" to title, "body" to "About $title") + extra, asUser = author)
            .asJsonObject["thread"].asJsonObject["id"].asInt

    /**
     * Polls for up to 10 s until no node shows text, so a row that leaves after recomposition is
     * still caught.
     */
    private fun waitGone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    /**
     * Must run after the click that started the picker, since the latest activity-for-result
     * intent is the one answered. registerInputStream makes the Uri readable with bytes before the
     * result is delivered.
     */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri, bytes: ByteArray) = scenario.onActivity { activity ->
        shadowOf(activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun listShowsThreadsAndFollowingAndAFilterNarrowIt() {
        val me = BuboTestBackend.uniqueName("lst")
        val other = BuboTestBackend.uniqueName("oth")
        BuboTestBackend.registerUser(other)
        // A map holding a ByteArray goes to the stub as multipart, with the bytes as a file part
        // named image. The stored filename from the reply is then linked to "Owl songs", so only
        // that thread has an image.
        val image = server.request("POST", "api/thread-attachments", mapOf("image" to png), asUser = other)
            .asJsonObject["attachment"].asJsonObject["stored_filename"].asString
        postThread(other, "Owl songs $me", mapOf("attachment_filename" to image))
        val followed = postThread(other, "Nest boxes $me")
        // The follow runs inside prepare, after me is signed in and before launch, so me follows
        // "Nest boxes" only.
        openThreads(me) { server.request("POST", "api/threads/$followed/follow", asUser = me) }
        rule.waitForText("Owl songs $me")
        rule.onNodeWithText("Nest boxes $me").assertExists()

        // isSelectable picks the filter chip, not another node that shows "Following".
        rule.onNode(hasText("Following") and isSelectable()).performClick()
        waitGone("Owl songs $me")
        rule.onNodeWithText("Nest boxes $me").assertExists()

        rule.onNode(hasText("All") and isSelectable()).performClick()
        rule.waitForText("Owl songs $me")
        // The Images chip is matched by substring, since its label holds more than that word. Only
        // the thread with the attachment must remain.
        rule.onNode(hasText("Images", substring = true) and isSelectable()).performClick()
        waitGone("Nest boxes $me")
        rule.onNodeWithText("Owl songs $me").assertExists()
    }

    @Test
    fun newThreadWithAnImageOpensWithItsImage() {
        val me = BuboTestBackend.uniqueName("new")
        val scenario = openThreads(me)
        click("New")
        rule.waitForText("New thread")
        field("Title").performTextInput("Barn owl $me")
        click("Attach image")
        pick(scenario, Uri.parse("content://rs.lorrero.test/owl.png"), png)
        // "Change image" showing means the picked PNG was accepted.
        rule.waitForText("Change image")
        click("Post")
        rule.waitForText("Thread details")
        rule.waitForText("Barn owl $me")
        // Waits up to 10 s for a node described as "Thread image", so the image itself must show,
        // not just the title.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Thread image")).fetchSemanticsNodes().isNotEmpty() }
    }

    // At w411dp a text field in a dialog never lets Compose idle under Robolectric: the dialog window
    // is measured at the preferred dialog width (320dp) and then wider, again and again. At w320dp it
    // is measured once.
    @Test
    @Config(qualifiers = "w320dp-h1100dp")
    fun threadIsRepliedToEditedDeletedFollowedAndReported() {
        val me = BuboTestBackend.uniqueName("det")
        val other = BuboTestBackend.uniqueName("own")
        BuboTestBackend.registerUser(other)
        postThread(other, "Owl pellets $me")
        openThreads(me)
        rule.waitForText("Owl pellets $me")
        click("Owl pellets $me")
        rule.waitForText("About Owl pellets $me")

        field("Write a reply").performTextInput("Hoot")
        click("Post reply")
        // "Edit" appears for the reply just posted by me.
        rule.waitForText("Edit")
        click("Edit")
        rule.waitForText("Edit comment")
        // Both the reply box and the dialog are editable, so the dialog's field is chosen by its
        // dialog ancestor.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Hoot hoot")
        click("Save")
        rule.waitForText("Hoot hoot")
        rule.waitForText("Edited")
        click("Delete")
        // The comment's Delete and the dialog's confirm share a label, and the dialog ancestor
        // picks the confirm.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitGone("Hoot hoot")

        click("Follow")
        rule.waitForText("Following")
        click("Report")
        rule.waitForText("Report thread")
        click("Send report")
        rule.waitForText("Report sent. Thank you.")
    }

    @Test
    fun anEmptyTitleIsRefusedWithTheControllersMessage() {
        openThreads(BuboTestBackend.uniqueName("emp"))
        click("New")
        rule.waitForText("New thread")
        // Matching only a node that takes no text input presses the Post button, not an editable
        // node that also shows "Post". The title is empty, so the test expects its refusal
        // message.
        rule.onNode(hasText("Post") and !hasSetTextAction()).performClick()
        rule.waitForText("Add a title first.")
    }

    @Test
    fun aPickedFileThatIsNoImageIsRefused() {
        val scenario = openThreads(BuboTestBackend.uniqueName("txt"))
        click("New")
        click("Attach image")
        // A .txt Uri with plain bytes must be refused with the unsupported-type message.
        pick(scenario, Uri.parse("content://rs.lorrero.test/notes.txt"), "not an image".toByteArray())
        rule.waitForText("That file type isn't supported.")
    }
}
