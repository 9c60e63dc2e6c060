package rs.lorrero.app.data.threads

/**
 * Maximum character counts for a thread title and body.
 */
const val BUBO_THREAD_TITLE_MAX_CHARS: Int = 120

const val BUBO_THREAD_BODY_MAX_CHARS: Int = 5000
