/*
 * Holds two reusable Compose content lambdas for a report dialog: a plain optional-note label and
 * a bold blue cancel text.
 */
package rs.lorrero.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import rs.lorrero.app.R
import rs.lorrero.app.ui.theme.BuboBlue

internal val reportOptionalNoteLabel: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.report_optional_note),
    )
}

/**
 * The RowScope receiver lets this lambda serve directly as a Material button's content slot.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_cancel),
        color = BuboBlue,
        fontWeight = FontWeight.Bold,
    )
}
