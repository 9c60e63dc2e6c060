package rs.lorrero.app.data.chat

import rs.lorrero.app.data.threads.BuboThreadPendingAttachment

/**
 * A picked file waiting to be uploaded with a message: the same thing a new thread's image is.
 */
typealias BuboPendingAttachment = BuboThreadPendingAttachment
