/*
 * Walks one shopping list through its life inside a private chat. The users and chat are seeded on
 * the stub, then the list is created, filled with two items, one item is ticked, the list is
 * renamed, an item is removed and the list is deleted. Each step is confirmed before the next by
 * the "x of y done" progress text, a dialog title vanishing or the empty-state text.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lorrero.app.BuboTestBackend
import rs.lorrero.app.BuboTestBackend.uniqueName
import rs.lorrero.app.waitForText

/** A conversation's shopping lists through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class BuboShoppingListsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The helper waits for the expected progress after each add, so the next step starts only once
     * the count has changed. For example, after Milk on an empty list it waits for "0 of 1 done".
     */
    private fun addItem(text: String, progress: String) {
        rule.onNodeWithText("Add an item").performTextInput(text)
        rule.onNodeWithText("Add").performClick()
        rule.waitForText(progress)
    }

    @Test
    fun aListIsCreatedFilledTickedRenamedTrimmedAndDeleted() {
        val (me, alex) = listOf(uniqueName("me"), uniqueName("alex"))
        chatPeople(me, alex)
        openPrivateChat(me, alex)
        BuboTestBackend.launchApp()
        rule.waitForText(alex)
        rule.onNodeWithText(alex).performClick()
        rule.waitForText("Shopping lists")
        rule.onNodeWithText("Shopping lists").performClick()
        rule.waitForText("No shopping lists yet")
        rule.onNodeWithText("New list").performClick()
        rule.onNodeWithText("List name").performTextInput("Groceries")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("0 of 0 done")
        addItem("Milk", "0 of 1 done")
        addItem("Bread", "0 of 2 done")
        // Ticking the first Done moves progress from 0 of 2 to 1 of 2, and "Bought by $me" names
        // the signed-in user.
        rule.onAllNodesWithText("Done").onFirst().performClick()
        rule.waitForText("1 of 2 done")
        rule.waitForText("Bought by $me")
        rule.onNodeWithText("Rename").performClick()
        // The rename field is picked as an editable node holding "Groceries", since the list title
        // elsewhere shows the same text.
        rule.onNode(hasSetTextAction() and hasText("Groceries")).performTextReplacement("Weekend")
        rule.onNodeWithText("Save").performClick()
        // Waiting for the "Rename list" dialog to close comes first, so "Weekend" is not matched
        // in the still-open field.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Rename list").fetchSemanticsNodes().isEmpty() }
        rule.waitForText("Weekend")
        // Index 1 picks the second Delete icon. The progress then reads 1 of 1: of "1 of 2", the
        // removed item was the unticked one.
        rule.onAllNodesWithContentDescription("Delete")[1].performClick()
        rule.waitForText("1 of 1 done")
        rule.onNodeWithText("Delete").performClick()
        rule.waitForText("Delete list")
        // The list's own Delete opens a "Delete list" dialog, and onLast takes the dialog's Delete
        // over the screen's button.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        rule.waitForText("No shopping lists yet")
    }
}
