/*
 * Pairs a report reason code with its label's resource id.
 */
package rs.lorrero.app.ui.components

internal data class BuboReportReason(
  val code: String,
  val labelResource: Int,
)
