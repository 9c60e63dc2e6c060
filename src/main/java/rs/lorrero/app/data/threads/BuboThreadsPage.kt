package rs.lorrero.app.data.threads

import rs.lorrero.app.data.network.BuboThreadListItem

data class BuboThreadsPage(
    val threads: List<BuboThreadListItem>,
    val available: Boolean,
    val scope: BuboThreadScope,
    val setupHint: String? = null
)
