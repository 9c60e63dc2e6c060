package rs.lorrero.app.ui.chat

// Default content type: every item maps to null
internal object NewChatNullKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type lets this return only null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
