/*
 * Runs the whole app under Robolectric against the shared test backend to check notifications for
 * new messages and thread replies. Before each test, ann signs in and bob opens a private chat
 * with one message. A test then launches MainActivity, waits until the notification store holds a
 * baseline, moves the activity to CREATED and posts new activity as bob. It then advances the main
 * looper until one notification is active. The last test instead has the WorkManager test driver
 * run the periodic work.
 */
package rs.lorrero.app.data.notifications

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lorrero.app.BuboTestBackend
import rs.lorrero.app.MainActivity
import rs.lorrero.app.waitForText

/** New-message notifications from the background check and the periodic worker, and their taps. */
@RunWith(RobolectricTestRunner::class)
class BuboChatNotificationsTest {
    /**
     * The rule is empty because each test launches the activity itself through the test backend.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!
    private val ann = BuboTestBackend.uniqueName("ann")
    private val bob = BuboTestBackend.uniqueName("bob")
    /**
     * Set in chatWithBob from the server's reply and used by every sendFromBob call.
     */
    private var conversationId = 0

    @Before
    fun chatWithBob() {
        // Grants the runtime notification permission so that the app is allowed to post.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        BuboTestBackend.signInAs(ann)
        BuboTestBackend.registerUser(bob)
        // Bob opens the private chat with ann, and the conversation_id field of the JSON reply is
        // kept.
        conversationId = BuboTestBackend.server.request("POST", "api/private_chat", mapOf("username" to ann), asUser = bob)
            .asJsonObject["conversation_id"].asInt
        // This message exists before launch, so it belongs to the baseline and is not counted as
        // new.
        sendFromBob("Hi Ann")
    }

    private fun sendFromBob(text: String) {
        BuboTestBackend.server.request("POST", "api/messages", mapOf("conversation_id" to conversationId, "message" to text), asUser = bob)
    }

    /** Launches the app and waits until the Chats list is the background check's baseline. */
    private fun launchWithBaseline(): ActivityScenario<MainActivity> {
        val scenario = BuboTestBackend.launchApp()
        rule.waitForText(bob)
        // The stored list stays null or empty until the app records the Chats list, so a non-empty
        // list means the baseline exists.
        rule.waitUntil(10_000) { !BuboChatNotificationStore(context).loadConversations().isNullOrEmpty() }
        return scenario
    }

    /** Lets the stopped activity's 4-second polling run until [done] holds. */
    private fun pollUntil(done: () -> Boolean) {
        rule.waitUntil(20_000) {
            // Each round advances the main looper by one 4-second poll interval before checking,
            // within a 20-second limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            done()
        }
    }

    @Test
    fun backgroundPollPostsOnceAndItsTapOpensTheChat() {
        val scenario = launchWithBaseline()
        // CREATED is the stopped state, in which the background polling runs.
        scenario.moveToState(Lifecycle.State.CREATED)
        sendFromBob("Are you there?")
        pollUntil { notificationManager.activeNotifications.size == 1 }
        val posted = notificationManager.activeNotifications.single().notification
        // The title is the sender's name, and android.title is the value of
        // Notification.EXTRA_TITLE.
        assertEquals(bob, posted.extras.getString("android.title"))

        // A poll without news posts nothing new.
        notificationManager.cancelAll()
        // Nine seconds covers two more poll intervals, and with no new message nothing is posted
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(0, notificationManager.activeNotifications.size)

        scenario.close()
        // Relaunches the app with the intent saved in the notification's PendingIntent, which must
        // open the chat showing the new message.
        ActivityScenario.launch<MainActivity>(shadowOf(posted.contentIntent).savedIntent)
        rule.waitForText("Are you there?")
    }

    @Test
    fun aReplyAfterAnEmptyThreadBaselineIsPosted() {
        // Ann creates a thread through the server, and its id is read from the thread object in
        // the reply.
        val thread = BuboTestBackend.server.request("POST", "api/threads", mapOf("title" to "Owls $ann", "body" to "Night birds"), asUser = ann)
            .asJsonObject["thread"].asJsonObject["id"].asInt
        val scenario = launchWithBaseline()
        // The app has seen no thread notification yet: its baseline is an empty list.
        rule.waitUntil(10_000) { BuboChatNotificationStore(context).loadThreadNotifications() != null }
        scenario.moveToState(Lifecycle.State.CREATED)
        BuboTestBackend.server.request("POST", "api/threads/$thread/replies", mapOf("content" to "Seen one"), asUser = bob)
        pollUntil { notificationManager.activeNotifications.size == 1 }
        // A reply notification is titled with the thread's title.
        assertEquals("Owls $ann", notificationManager.activeNotifications.single().notification.extras.getString("android.title"))
    }

    @Test
    fun periodicWorkerPostsANewMessage() {
        launchWithBaseline()
        sendFromBob("From the worker")
        // The app enqueues unique work under this name, and single() requires exactly one entry
        // for it.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("bubo_chat_notification_poll").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.run {
            // Marking the constraints and the period delay as met makes the test driver run the
            // work now.
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }
        rule.waitUntil(10_000) { notificationManager.activeNotifications.size == 1 }
    }
}
