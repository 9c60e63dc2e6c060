/*
 * Shows a modal where the user picks one report reason and may add a note, then passes the reason
 * code and the note to the caller. The caller owns the submission: it supplies the busy flag and
 * any error text, and it decides when to close. The dialog keeps only the chosen reason and the
 * note text, starting from the first listed reason and an empty note. A note longer than the limit
 * shows an inline message and disables Submit.
 */
package rs.lorrero.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import rs.lorrero.app.R
import rs.lorrero.app.ui.theme.BuboBlue
import rs.lorrero.app.ui.theme.BuboDanger
import rs.lorrero.app.ui.theme.buboChipColor
import rs.lorrero.app.ui.theme.buboDangerPanelColor
import rs.lorrero.app.ui.theme.buboDividerColor
import rs.lorrero.app.ui.theme.buboPrimaryTextColor
import rs.lorrero.app.ui.theme.buboSecondaryTextColor
import rs.lorrero.app.ui.theme.buboSubtlePanelColor

/**
 * Tapping Submit only calls onSubmit(reasonCode, note); it never calls onDismiss itself. The
 * caller must set isSubmitting while the request runs, then close the dialog or pass errorMessage
 * back. Because remember is not keyed, the chosen reason and the typed note survive these
 * recompositions, so a failed attempt can be retried as it was.
 */
@Composable
fun BuboReportContentDialog(
    title: String,
    targetPreview: String,
    isSubmitting: Boolean,
    errorMessage: String?,
    onSubmit: (String, String) -> Unit,
    onDismiss: () -> Unit
) {
    // Defaults to the first entry's code, "spam", so Submit always has a valid reason without a
    // separate "nothing selected" state.
    var selectedReason by remember { mutableStateOf(BUBO_REPORT_REASONS.first().code) }
    var note by remember { mutableStateOf("") }
    // Counts String.length, which is UTF-16 units. An emoji can count as 2, so 999 letters plus
    // one emoji gives 1001 and trips the limit.
    val noteTooLong = note.length > REPORT_NOTE_MAX_LENGTH

    // Outside taps and back are ignored while submitting, so the dialog cannot close before the
    // caller sees the result.
    // The dialog sizes itself: with the platform's dialog width, the note field never settles
    // (its layout keeps being redone) under Robolectric.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        modifier = Modifier.padding(horizontal = 20.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = {
            Text(
                text = title,
                color = buboPrimaryTextColor(),
                fontWeight = FontWeight.ExtraBold
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A blank preview, either empty or whitespace only, falls back to a generic label.
                // Long previews are cut to two lines with an ellipsis so the reason list stays in
                // view.
                Text(
                    text = targetPreview.ifBlank { stringResource(R.string.report_bubo_content) },
                    color = buboSecondaryTextColor(),
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The rows are drawn in list order. Selection is compared by code, so two
                    // entries sharing a code would both highlight together.
                    BUBO_REPORT_REASONS.forEach { reason ->
                        val selected = selectedReason == reason.code
                        // Clicks are disabled while submitting, so the reason cannot change after
                        // it has been sent to onSubmit.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !isSubmitting) { selectedReason = reason.code },
                            color = if (selected) buboChipColor() else buboSubtlePanelColor(),
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, if (selected) BuboBlue else buboDividerColor())
                        ) {
                            Text(
                                text = stringResource(reason.labelResource),
                                modifier = Modifier
                                    .padding(horizontal = 12.dp, vertical = 9.dp),
                                color = if (selected) BuboBlue else buboPrimaryTextColor(),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // The field does not cut input at the limit. Typing past it is allowed and is only
                // flagged below, and the note is passed on untrimmed.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting,
                    placeholder = reportOptionalNoteLabel,
                    minLines = 3,
                    maxLines = 5,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Default
                    ),
                    shape = RoundedCornerShape(14.dp),
                    colors = buboOutlinedTextFieldColors()
                )

                // A blank errorMessage counts as no error, so an empty string from the caller
                // hides the panel.
                if (noteTooLong || !errorMessage.isNullOrBlank()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = buboDangerPanelColor()
                    ) {
                        Text(
                            text = when {
                                // The length message takes priority. If the note is too long and
                                // the caller also sent an error, only the length message is shown
                                // until the note is shortened.
                                noteTooLong -> stringResource(R.string.report_note_too_long, REPORT_NOTE_MAX_LENGTH)
                                else -> errorMessage.orEmpty()
                            },
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                            color = BuboDanger,
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSubmit(selectedReason, note) },
                enabled = !isSubmitting && !noteTooLong
            ) {
                // While submitting, a small spinner appears before the label. The button is also
                // disabled then, so repeated taps cannot call onSubmit twice.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (isSubmitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = BuboDanger,
                            strokeWidth = 2.dp
                        )
                    }
                    Text(
                        text = stringResource(R.string.report_submit),
                        color = BuboDanger,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) {
                // Cancel is disabled while submitting, just like outside taps and back, so the
                // dialog can only close once the caller clears isSubmitting.
                cancelButtonContent()
            }
        }
    )
}

/**
 * The list order sets both the display order and the default reason, which is the first entry. The
 * first argument of each entry is the code handed to onSubmit, and the second is the label shown.
 */
private val BUBO_REPORT_REASONS = listOf(
    BuboReportReason("spam", R.string.report_spam),
    BuboReportReason("harassment", R.string.report_harassment),
    BuboReportReason("hate", R.string.report_hate),
    BuboReportReason("sexual_content", R.string.report_sexual_content),
    BuboReportReason("graphic_violence", R.string.report_graphic_violence),
    BuboReportReason("illegal_or_dangerous", R.string.report_illegal_or_dangerous),
    BuboReportReason("other", R.string.report_other)
)

/**
 * Used both to block Submit and as the format argument of the too-long message, so the shown limit
 * always matches the check.
 */
private const val REPORT_NOTE_MAX_LENGTH = 1000
