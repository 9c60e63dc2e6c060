/*
 * Draws the app logo, using the white owl drawable on dark backgrounds and the standard one
 * otherwise; the caller controls sizing and scaling.
 */
package rs.lorrero.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import rs.lorrero.app.R

@Composable
fun BuboLogo(
  modifier: Modifier = Modifier,
  darkBackground: Boolean = false,
  contentDescription: String = "BUBO",
  contentScale: ContentScale = ContentScale.Fit,
) {
  // The accessibility label defaults to a fixed string that callers can override.
  Image(
    painter = painterResource(
      id = if (darkBackground) R.drawable.bubo_logo_owl_white else R.drawable.bubo_logo_owl,
    ),
    contentDescription = contentDescription,
    modifier = modifier,
    contentScale = contentScale,
  )
}
