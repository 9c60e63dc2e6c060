/*
 * Holds a downloaded attachment's raw bytes, plus its content type and length when known.
 */
package rs.lorrero.app.data.network

data class BuboDownloadedAttachment(
    val bytes: ByteArray,
    val contentType: String?,
    val contentLength: Long?,
)
