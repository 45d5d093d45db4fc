// Stand-in for the RuStore app update SDK's models (the SDK is not served here).
package ru.rustore.sdk.appupdate.model

class AppUpdateInfo(
    val availableVersionCode: Long,
    val availableVersionName: String,
    val updateAvailability: Int,
    val installStatus: Int,
)

class InstallState(val installStatus: Int, val bytesDownloaded: Long, val totalBytesToDownload: Long)

class AppUpdateOptions private constructor() {
    class Builder {
        fun build() = AppUpdateOptions()
    }
}
