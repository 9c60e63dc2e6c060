/*
 * Holds an immutable snapshot of the update screen. Its default values describe the idle state,
 * and copy() produces each new state.
 */
package rs.lorrero.app.data.update

/**
 * Both latestManifest and availableUpdate hold the same manifest type, but as separate fields.
 */
data class BuboApkUpdateUiState(
    val isChecking: Boolean = false,
    val isDownloading: Boolean = false,
    val downloadProgressPercent: Int? = null,
    val latestManifest: BuboApkUpdateManifest? = null,
    val availableUpdate: BuboApkUpdateManifest? = null,
    val installPermissionRequired: Boolean = false,
    val installerStarted: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null
)
