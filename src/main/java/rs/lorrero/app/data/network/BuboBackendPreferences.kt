/*
 * Persists the chosen backend environment in private shared preferences and maps it back to a base
 * URL; a missing or unrecognized stored value resolves to the build default, Live.
 */
package rs.lorrero.app.data.network

import android.content.Context
import android.content.SharedPreferences

class BuboBackendPreferences private constructor(private val preferences: SharedPreferences) {
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    )

    fun currentEnvironment(): BuboBackendEnvironment {
        return BuboBackendEnvironment.fromStorageValue(preferences.getString(KEY_SELECTED_BACKEND, null))
    }

    fun currentBaseUrl(): String {
        return currentEnvironment().baseUrl
    }

    fun setEnvironment(environment: BuboBackendEnvironment) {
        // apply() saves in the background, but later reads in this process see the new value at
        // once.
        preferences.edit().putString(KEY_SELECTED_BACKEND, environment.storageValue).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "bubo_backend_preferences"
        private const val KEY_SELECTED_BACKEND = "selected_backend"
    }
}
