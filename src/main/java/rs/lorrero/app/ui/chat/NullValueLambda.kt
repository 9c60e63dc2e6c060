package rs.lorrero.app.ui.chat

/**
 * Shared function that ignores its argument and always returns null.
 */
internal object NullValueLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
