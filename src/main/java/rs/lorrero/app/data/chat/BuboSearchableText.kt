/*
 * Case-insensitive substring search over nullable fields: "  ann " matches "Joanna", while a blank
 * query matches nothing, even against empty text.
 */
package rs.lorrero.app.data.chat

/**
 * True when any non-null value contains the trimmed query, ignoring case. A blank query matches
 * nothing.
 */
fun buboSearchableTextMatches(values: List<String?>, query: String): Boolean {
    val cleanQuery = query.trim()
    if (cleanQuery.isEmpty()) return false
    return values.any { value -> value?.contains(cleanQuery, ignoreCase = true) == true }
}

/**
 * Without a separate JVM name, this extension and the top-level function would compile to clashing
 * static methods with the same parameters.
 */
@JvmName("buboSearchableTextListMatches")
fun List<String?>.buboSearchableTextMatches(query: String): Boolean = buboSearchableTextMatches(this, query)
