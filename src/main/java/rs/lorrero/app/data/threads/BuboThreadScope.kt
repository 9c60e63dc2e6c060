/*
 * Maps each thread-list scope to its API string and display label; fromApiValue returns null for a
 * null or unknown string.
 */
package rs.lorrero.app.data.threads

enum class BuboThreadScope(
    val apiValue: String,
    val label: String,
) {
    All("all", "All"),
    Following("following", "Following"),
    ;

    companion object {
        fun fromApiValue(value: String?): BuboThreadScope? =
            entries.firstOrNull { scope -> scope.apiValue == value }
    }
}
