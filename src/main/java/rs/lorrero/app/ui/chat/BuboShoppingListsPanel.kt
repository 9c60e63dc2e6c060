/*
 * Shows a conversation's shopping lists and lets members create, rename and delete lists and add,
 * tick and remove items, all through the chat controller. Lists, the selected id, the busy flag,
 * and the error and notice are all read from the chat UI state passed in. Each change is launched
 * in the composition's coroutine scope. Once the suspend call returns, the controller's live state
 * decides whether it succeeded, and only then does a dialog close or the new-item field clear. An
 * enum tracks the one open dialog, and the rename and delete dialogs act on whichever list is
 * selected while they show.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import rs.lorrero.app.R
import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.chat.BuboChatUiState
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboShoppingList
import rs.lorrero.app.data.network.BuboShoppingListItem
import rs.lorrero.app.ui.components.buboOutlinedTextFieldColors
import rs.lorrero.app.ui.components.buboPrimaryButtonColors
import rs.lorrero.app.ui.theme.BuboBlue
import rs.lorrero.app.ui.theme.BuboDanger
import rs.lorrero.app.ui.theme.buboPrimaryTextColor
import rs.lorrero.app.ui.theme.buboSecondaryTextColor

/**
 * Which dialog is open; the panel holds this as a nullable value, and null means no dialog.
 */
private enum class ShoppingDialog { Create, Rename, Delete }

/**
 * The conversation's shopping lists as chips and the selected list's items with its progress.
 * Where the chat can't be written to (a blocked private chat) the lists are read-only.
 */
@Composable
internal fun ShoppingListsPanel(
    state: BuboChatUiState,
    chatController: BuboChatController,
    conversation: BuboConversation,
    onActionOpened: () -> Unit,
    onBack: () -> Unit,
) {
    // The scope belongs to this composition: it is cancelled when the panel leaves, and any change
    // still waiting for its follow-up step is cancelled with it.
    val scope = rememberCoroutineScope()
    // A blocked private chat hides every control that changes lists or items, and the subtitle and
    // empty text switch to their read-only wording.
    val canManage = !conversation.privateChatBlocked
    val lists = state.shoppingLists
    // The selection is looked up by id on every recomposition. If the selected list drops out of
    // state, for example after a delete, this becomes null, and the detail pane and the list-bound
    // dialogs disappear.
    val selectedList = lists.firstOrNull { it.id == state.selectedShoppingListId }
    val isBusy = state.isMutatingShoppingList
    var dialog by remember { mutableStateOf<ShoppingDialog?>(null) }
    var newItem by remember { mutableStateOf("") }
    // This reads the controller's current state, not the state parameter, because a launched
    // coroutine would hold the snapshot from before the change. A null error after the call counts
    // as success.
    val succeeded = { chatController.state.value.shoppingListError == null }
    // Keyed on the conversation id: switching conversations cancels a running load and starts one
    // for the new conversation, while ordinary recompositions do not reload.
    LaunchedEffect(conversation.id) { loadShoppingListsFor(chatController, conversation) }
    val chip = ShoppingListsPanelItemContent(lists, selectedList, onActionOpened, chatController::selectShoppingList)

    Column(Modifier.fillMaxSize()) {
        PanelHeader(
            title = stringResource(R.string.chat_shopping_lists),
            subtitle = stringResource(if (canManage) R.string.chat_shopping_lists_subtitle else R.string.chat_shopping_lists_read_only),
            back = backLabel,
            onBack = onBack,
        )
        Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The error and the notice come from separate fields and can both show at once.
            state.shoppingListError?.let { Notice(it) }
            state.shoppingListNotice?.let { Notice(it, isError = false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(
                        count = lists.size,
                        key = ShoppingListsPanelKey({ it.id }, lists),
                        contentType = ShoppingListsPanelContentType(ShoppingListsPanelNullContentType, lists),
                    ) { chip(this, it) }
                }
                // In read-only chats the create button is left out entirely rather than disabled.
                if (canManage) {
                    TextButton(onClick = { dialog = ShoppingDialog.Create }) {
                        Text(stringResource(R.string.chat_shopping_list_create_short), color = BuboBlue, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
            when {
                // With no lists, a running load shows the refreshing text; otherwise one of two
                // empty messages shows, depending on write access. Loading is checked first so
                // "empty" isn't shown before the first fetch ends.
                lists.isEmpty() -> EmptyPane(
                    stringResource(
                        when {
                            state.isLoadingShoppingLists -> R.string.common_refreshing
                            canManage -> R.string.chat_shopping_lists_empty
                            else -> R.string.chat_shopping_lists_empty_read_only
                        }
                    )
                )

                // If lists exist but the selected id matches none of them, neither branch runs and
                // only the chips show.
                selectedList != null -> {
                    // done counts purchased items; with 3 of 4 bought, done is 3 and total is 4.
                    val done = selectedList.items.count { it.isPurchased }
                    val total = selectedList.items.size
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(shoppingListName(selectedList), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                            Text(stringResource(R.string.chat_shopping_list_progress, done, total), color = buboSecondaryTextColor())
                        }
                        if (canManage) {
                            // Rename and delete are disabled while any shopping-list change is in
                            // flight, so these buttons can't start a second one.
                            TextButton(onClick = { dialog = ShoppingDialog.Rename }, enabled = !isBusy) {
                                Text(stringResource(R.string.chat_shopping_list_rename_short), color = BuboBlue, fontWeight = FontWeight.Bold)
                            }
                            TextButton(onClick = { dialog = ShoppingDialog.Delete }, enabled = !isBusy) {
                                Text(stringResource(R.string.common_delete), color = BuboDanger, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // Zero items would give 0/0 = NaN, so an empty list shows an empty bar; 3 of 4
                    // gives 0.75.
                    LinearProgressIndicator(progress = { if (total == 0) 0f else done / total.toFloat() }, modifier = Modifier.fillMaxWidth())
                    if (canManage) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                value = newItem,
                                onValueChange = { newItem = it },
                                modifier = Modifier.weight(1f),
                                placeholder = shoppingItemPlaceholder,
                                singleLine = true,
                                colors = buboOutlinedTextFieldColors(),
                            )
                            Button(
                                onClick = {
                                    scope.launch {
                                        // The text is trimmed before sending. The button is
                                        // enabled only for non-blank text, so an entry of only
                                        // spaces can't be sent.
                                        addShoppingListItemTo(chatController, selectedList.id, newItem.trim())
                                        // On failure the typed text stays for a retry, and the
                                        // error appears in the notice above.
                                        if (succeeded()) newItem = ""
                                    }
                                },
                                enabled = newItem.isNotBlank() && !isBusy,
                                colors = buboPrimaryButtonColors(),
                                content = addButtonLabel,
                            )
                        }
                    }
                }
            }
        }
        // The item list sits outside the padded column so weight(1f) can give it the remaining
        // height. The toggle callback sends the opposite of the item's purchased flag, so one
        // button both ticks and unticks.
        selectedList?.let { list ->
            val detail = ShoppingListDetailItemContent(
                list.items,
                canManage,
                isBusy,
                { item -> scope.launch { updateShoppingListItemState(chatController, item, !item.isPurchased) } },
                { item -> scope.launch { deleteShoppingListItemFrom(chatController, item) } },
            )
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp)) {
                // For an empty list the placeholder is the only row; otherwise the count below
                // covers the items alone.
                if (list.items.isEmpty()) item(key = "empty") { EmptyPane(stringResource(R.string.chat_shopping_items_empty)) }
                // Lazy keys must be unique within the column, so two items with the same id in one
                // list would make it throw.
                items(count = list.items.size, key = { list.items[it].id }) { detail(this, it) }
            }
        }
    }

    // Used by every dialog's dismiss path and by their success handlers.
    val close = { dialog = null }
    when (dialog) {
        // Create starts with an empty name and closes only after a successful create; on failure
        // it stays open with the entered name.
        ShoppingDialog.Create -> ShoppingListNameDialog(stringResource(R.string.chat_shopping_list_create), "", isBusy, close) { name ->
            scope.launch {
                createShoppingListNamed(chatController, name)
                if (succeeded()) close()
            }
        }

        // Shown only while a list is selected. It starts from that list's stored name, which may
        // be blank, not the untitled fallback used for display.
        ShoppingDialog.Rename -> selectedList?.let { list ->
            ShoppingListNameDialog(stringResource(R.string.chat_shopping_list_rename), list.name, isBusy, close) { name ->
                scope.launch {
                    renameShoppingListTo(chatController, list.id, name)
                    if (succeeded()) close()
                }
            }
        }

        // On failure the dialog stays open and repeats the error in its body, so it can be seen
        // without closing the dialog.
        ShoppingDialog.Delete -> selectedList?.let { list ->
            ChatDialog(
                title = shoppingListDeleteTitle,
                onDismiss = close,
                dismissLabel = cancelBlueLabel,
                confirmLabel = deleteLabel,
                confirmEnabled = !isBusy,
                onConfirm = {
                    scope.launch {
                        deleteShoppingListById(chatController, list.id)
                        if (succeeded()) close()
                    }
                },
            ) {
                Text(stringResource(R.string.chat_shopping_list_delete_body))
                state.shoppingListError?.let { Notice(it) }
            }
        }

        // Dialogs are drawn after the panel column, on top of it.
        null -> Unit
    }
}

/**
 * The typed name is remembered without a key. It survives recompositions while the dialog is open
 * and starts again from initialName each time the dialog enters composition.
 */
@Composable
private fun ShoppingListNameDialog(title: String, initialName: String, isBusy: Boolean, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var name by remember { mutableStateOf(initialName) }
    // Save is disabled for a blank name or while busy, and the name is trimmed, so "  Milk " is
    // saved as "Milk".
    ChatDialog(
        title = { DialogTitle(title) },
        onDismiss = onDismiss,
        dismissLabel = cancelBlueLabel,
        confirmLabel = saveLabel,
        confirmEnabled = name.isNotBlank() && !isBusy,
        onConfirm = { onSave(name.trim()) },
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = shoppingListNameField,
            singleLine = true,
            colors = buboOutlinedTextFieldColors(),
        )
    }
}

/**
 * Blank names show a localized untitled label for display only; the stored name is unchanged.
 */
@Composable
private fun shoppingListName(list: BuboShoppingList): String = list.name.ifBlank { stringResource(R.string.chat_shopping_list_untitled) }

@Composable
internal fun ShoppingListSelectorChip(list: BuboShoppingList, isSelected: Boolean, onClick: () -> Unit) {
    // The chip's selected look comes from the caller's comparison; the label uses the same
    // untitled fallback as the header.
    FilterChip(selected = isSelected, onClick = onClick, label = { Text(shoppingListName(list)) })
}

/** One item: its text (struck through once bought) and who bought it; tick, untick and delete when it may be changed. */
@Composable
internal fun ShoppingListItemRow(item: BuboShoppingListItem, canManage: Boolean, isBusy: Boolean, onToggle: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                text = item.text,
                color = if (item.isPurchased) buboSecondaryTextColor() else buboPrimaryTextColor(),
                fontWeight = FontWeight.Bold,
                textDecoration = if (item.isPurchased) TextDecoration.LineThrough else null,
            )
            // The buyer line needs both a purchase and a non-blank username.
            if (item.isPurchased && item.purchasedByUsername.isNotBlank()) {
                Text(stringResource(R.string.chat_shopping_item_purchased_by, item.purchasedByUsername), color = buboSecondaryTextColor(), fontSize = 12.sp)
            }
        }
        // Read-only chats show only the text, with no controls.
        if (canManage) {
            TextButton(onClick = onToggle, enabled = !isBusy) {
                // One button toggles the item: its label reads restore for a bought item and done
                // otherwise.
                Text(stringResource(if (item.isPurchased) R.string.chat_shopping_item_restore else R.string.chat_shopping_item_done), color = BuboBlue)
            }
            // The icon button has no text. The delete label is read into a local first, because
            // stringResource can't be called inside the semantics block, and then set as its
            // content description.
            val description = stringResource(R.string.common_delete)
            IconButton(onClick = onDelete, enabled = !isBusy, modifier = Modifier.semantics { contentDescription = description }, content = closeIconBox)
        }
    }
}
