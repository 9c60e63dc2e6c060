/*
 * Holds the composable texts that the threads screen passes into button, field and dialog slots,
 * plus a preview that renders the screen from a fixed two-item state. Labels typed RowScope.() ->
 * Unit fit only Row-scoped slots, while the plain () -> Unit ones fit title, text and label slots.
 * Every string is resolved through stringResource during composition, so nothing here holds state
 * and the values can be read in any order. Colors come either from fixed theme constants or from
 * theme functions called during composition.
 */
package rs.lorrero.app.ui.threads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import rs.lorrero.app.R
import rs.lorrero.app.data.network.BuboThreadListItem
import rs.lorrero.app.data.threads.BuboThreadsUiState
import rs.lorrero.app.ui.theme.BuboBlue
import rs.lorrero.app.ui.theme.BuboDanger
import rs.lorrero.app.ui.theme.buboPrimaryTextColor
import rs.lorrero.app.ui.theme.buboSecondaryTextColor

// Composable content shared by the threads screen: button labels, field labels, dialog texts and the preview.
internal object BuboThreadsScreenLabels {
    /**
     * The RowScope receiver means this label can only be placed in a Row-scoped slot. Text comes
     * from stringResource, so it follows the current locale when recomposed.
     */
    internal val homeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_home),
            color = BuboBlue,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * Refresh uses Bold rather than ExtraBold, so it reads lighter than Home, New thread, Clear
     * and Save while sharing their BuboBlue.
     */
    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_refresh),
            color = BuboBlue,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Styled exactly like Home, but each lambda carries its own color and weight, so restyling one
     * leaves the other unchanged.
     */
    internal val newThreadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.threads_new),
            color = BuboBlue,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * This label has no receiver and no color or weight, so it takes its styling from wherever it
     * is placed, unlike the RowScope labels.
     */
    internal val searchLabel: @Composable () -> Unit = {
        Text(
            stringResource(R.string.threads_search)
        )
    }

    /**
     * Clear is ExtraBold in BuboBlue, matching Home and Save rather than the Bold Back and Cancel
     * labels.
     */
    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_clear),
            color = BuboBlue,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * Back is Bold, the same weight as Refresh and the BuboBlue Cancel.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_back),
            color = BuboBlue,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Like searchLabel, this label sets no color or weight, so the field slot that hosts it
     * decides its look.
     */
    internal val titleFieldLabel: @Composable () -> Unit = {
        Text(
            stringResource(R.string.threads_title_label)
        )
    }

    /**
     * Emits nothing. Passing it fills a slot with empty content instead of leaving the slot null.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * This Cancel is colored by calling buboSecondaryTextColor() during composition, while the
     * other Cancel label reads BuboBlue. Recoloring one does not restyle the other.
     */
    internal val secondaryCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel),
            color = buboSecondaryTextColor(),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Although it is styled like a button label, it has no RowScope receiver and fits a plain
     * slot. Its color comes from buboPrimaryTextColor() at composition, so it follows whatever
     * that function returns for the current theme.
     */
    internal val attachImageLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.chat_attach_image),
            color = buboPrimaryTextColor(),
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * Remove and Delete are drawn in BuboDanger, which sets apart the actions that discard
     * content.
     */
    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_remove),
            color = BuboDanger,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Save is ExtraBold in BuboBlue, standing out against the Bold Cancel that usually sits beside
     * it in the same dialog.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_save),
            color = BuboBlue,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * Unlike secondaryCancelLabel, this Cancel uses the fixed BuboBlue constant, so it does not
     * change with the theme.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel),
            color = BuboBlue,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Dialog title text with no styling of its own, so the dialog's title slot sets its look.
     */
    internal val editCommentTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.threads_edit_comment)
        )
    }

    /**
     * Delete shares Remove's BuboDanger color but is ExtraBold where Remove is Bold.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_delete),
            color = BuboDanger,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * Title paired with deleteThreadConfirmText. The two are separate lambdas, so a dialog can use
     * one without the other.
     */
    internal val deleteThreadTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.threads_delete_thread)
        )
    }

    /**
     * Confirmation body for deleting a thread; it is plain so that it takes the dialog text slot's
     * style.
     */
    internal val deleteThreadConfirmText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.threads_delete_thread_confirm)
        )
    }

    /**
     * Title paired with deleteCommentConfirmText, mirroring the thread pair above for comments.
     */
    internal val deleteCommentTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.threads_delete_comment)
        )
    }

    /**
     * Confirmation body for deleting a comment; like the thread version, it is unstyled.
     */
    internal val deleteCommentConfirmText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.threads_delete_comment_confirm)
        )
    }

    /**
     * Placeholder or label text for the reply field, left unstyled so the field decides its look.
     */
    internal val writeReplyLabel: @Composable () -> Unit = {
        Text(
            stringResource(R.string.threads_write_reply)
        )
    }

    // Preview content: the threads screen with two sample threads and no-op callbacks.
    internal val threadsScreenPreview: @Composable () -> Unit = {
        BuboThreadsScreen(
            BuboThreadsUiState(
                listOf(
                    BuboThreadListItem(
                        1,
                        "How should Android threads feel?",
                        "Read-only first, then posting once the navigation feels right.",
                        6,
                        "9 min ago",
                        "Lena",
                        "",
                        "",
                        null,
                        false,
                        true
                    ),
                    BuboThreadListItem(
                        2,
                        "Profile before posting?",
                        "The app can stay practical while the next surface lands.",
                        2,
                        "today",
                        "Tomo"
                    )
                )
            ),
            null, false,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            { _, _ -> },
            {},
            {},
            {},
            {},
            {},
            {},
            { _, _, onDone -> onDone() },
            { _, _ -> },
            {},
            { _, _, _, onDone -> onDone() }
        )
    }
}
