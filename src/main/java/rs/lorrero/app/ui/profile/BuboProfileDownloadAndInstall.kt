/*
 * Suspends while passing download and install straight to the controller.
 */
package rs.lorrero.app.ui.profile

import rs.lorrero.app.data.update.BuboApkUpdateController

internal suspend fun downloadAndInstall(updateController: BuboApkUpdateController) {
    updateController.downloadAndInstall()
}
