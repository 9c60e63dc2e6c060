/*
 * Describes an update manifest for the APK, read from JSON through Gson, where each
 * @SerializedName gives the snake_case key for its property. Every property has a default, so
 * Kotlin also generates a no-argument constructor, and a key missing from the JSON then keeps its
 * default.
 */
package rs.lorrero.app.data.update

import com.google.gson.annotations.SerializedName

data class BuboApkUpdateManifest(
    @SerializedName("version_code")
    val versionCode: Int = 0,
    @SerializedName("version_name")
    val versionName: String = "",
    @SerializedName("apk_url")
    val apkUrl: String = BUBO_UPDATE_DEFAULT_APK_FILE,
    @SerializedName("apk_absolute_url")
    val apkAbsoluteUrl: String? = null,
    @SerializedName("build_type")
    val buildType: String? = null,
    @SerializedName("notes")
    val notes: String? = null,
    @SerializedName("notes_en")
    val notesEn: String? = null,
    @SerializedName("notes_sr")
    val notesSr: String? = null,
    @SerializedName("apk_exists")
    val apkExists: Boolean = true,
    @SerializedName("apk_size_bytes")
    val apkSizeBytes: Long = 0,
    @SerializedName("apk_size_mb")
    val apkSizeMb: Double = 0.0,
    @SerializedName("apk_sha256")
    val apkSha256: String? = null,
    @SerializedName("release_date")
    val releaseDate: String? = null,
    @SerializedName("release_date_utc")
    val releaseDateUtc: String? = null,
    @SerializedName("release_page_url")
    val releasePageUrl: String? = null,
    @SerializedName("metadata_absolute_url")
    val metadataAbsoluteUrl: String? = null,
    val manifestUrl: String = ""
)
