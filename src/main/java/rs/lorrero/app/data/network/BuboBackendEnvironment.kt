package rs.lorrero.app.data.network

enum class BuboBackendEnvironment(
    val storageValue: String,
    val label: String,
    val baseUrl: String
) {
    /**
     * Points at the Android emulator's alias for the host machine, so it only reaches a local
     * server from an emulator, unless the JVM property bubo.localBaseUrl names another one.
     */
    Local(
        storageValue = "local",
        label = "Local",
        baseUrl = System.getProperty("bubo.localBaseUrl") ?: "http://10.0.2.2:5000/"
    ),
    Live(
        storageValue = "live",
        label = "app-backend.example",
        baseUrl = "https://app-backend.example/"
    );

    companion object {
        fun defaultForBuild(): BuboBackendEnvironment = Live

        /**
         * A null or unknown stored string falls back to defaultForBuild(); changing a storageValue
         * makes older stored values fall back the same way.
         */
        fun fromStorageValue(value: String?): BuboBackendEnvironment {
            return entries.firstOrNull { environment ->
                environment.storageValue == value
            } ?: defaultForBuild()
        }

        fun debugSelectable(): List<BuboBackendEnvironment> = listOf(Local, Live)
    }
}
