// Stand-in for the RuStore app update manager (the SDK is not served here). The store's answer is
// a setting: the system property daltalio.update.version names an available version code (and
// daltalio.update.name its name); without it no update is available. A started flow downloads at
// once and completes with RESULT_OK.
package ru.rustore.sdk.appupdate.manager

import android.app.Activity
import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.appupdate.model.InstallState
import ru.rustore.sdk.core.tasks.Task

class RuStoreAppUpdateManager internal constructor() {
    private val listeners = mutableListOf<InstallStateUpdateListener>()
    private var installStatus = 0

    fun registerListener(listener: InstallStateUpdateListener) { listeners += listener }

    fun unregisterListener(listener: InstallStateUpdateListener) { listeners -= listener }

    fun getAppUpdateInfo(): Task<AppUpdateInfo> {
        val version = System.getProperty("daltalio.update.version")?.toLongOrNull() ?: 0L
        return Task.success(
            AppUpdateInfo(version, System.getProperty("daltalio.update.name") ?: version.toString(), if (version > 0) 2 else 1, installStatus)
        )
    }

    fun startUpdateFlow(info: AppUpdateInfo, options: AppUpdateOptions): Task<Int> {
        installStatus = 1
        listeners.toList().forEach { it.onStateUpdated(InstallState(1, 1, 1)) }
        return Task.success(Activity.RESULT_OK)
    }

    fun completeUpdate(options: AppUpdateOptions): Task<Unit> {
        installStatus = 0
        return Task.success(Unit)
    }
}
