/*
 * Adapts the RuStore app update manager to AppUpdateGateway by turning update info and install
 * events into AppUpdateSnapshot values. check and download each fetch fresh update info. check
 * maps that info to a phase. download reports an already downloaded update, fails, or starts the
 * update flow. One install listener, registered at construction, rewrites the shared current
 * snapshot and forwards it to the single callback set by listen. close clears that callback and
 * unregisters the listener.
 */
package ru.daltalio.reader

import android.app.Activity
import android.content.Context
import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager
import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import kotlin.ranges.coerceIn

class RuStoreUpdateGateway(context: Context) : AppUpdateGateway {
    private val manager: RuStoreAppUpdateManager = RuStoreAppUpdateManagerFactory.create(context.applicationContext)
    private var callback: ((AppUpdateSnapshot) -> Unit)? = null
    private var current = AppUpdateSnapshot(UpdatePhase.IDLE)
    /**
     * Install events keep the phase unless the last snapshot holds a version newer than the
     * installed build. Progress is the downloaded share, so 30 of 120 bytes gives 0.25, and a
     * total of zero or less gives null.
     */
    private val listener = InstallStateUpdateListener { state ->
        val phase = updatePhaseFromInstallStatus(state.installStatus, current, BuildConfig.VERSION_CODE.toLong())
        current = current.copy(
            phase = phase,
            progress = if (state.totalBytesToDownload > 0) {
                (state.bytesDownloaded.toFloat() / state.totalBytesToDownload.toFloat()).coerceIn(0f, 1f)
            } else null
        )
        callback?.invoke(current)
    }

    init {
        // Registering here means events update current even before listen is called, though they
        // are forwarded only once a callback exists.
        manager.registerListener(listener)
    }

    override fun listen(listener: (AppUpdateSnapshot) -> Unit) {
        // Only one callback is held, so a later call replaces the earlier one.
        callback = listener
    }

    override fun check(done: (Result<AppUpdateSnapshot>) -> Unit) {
        manager.getAppUpdateInfo()
            .addOnSuccessListener { info ->
                val phase = when {
                    // A version that is not newer never reaches the install-status branches, so it
                    // reads as CURRENT for availability 1 or 2 and as UNAVAILABLE otherwise.
                    info.availableVersionCode <= BuildConfig.VERSION_CODE -> if (
                        info.updateAvailability == 2 ||
                        info.updateAvailability == 1
                    ) UpdatePhase.CURRENT else UpdatePhase.UNAVAILABLE
                    info.installStatus == 1 -> UpdatePhase.READY
                    info.installStatus == 2 || info.installStatus == 5 -> UpdatePhase.DOWNLOADING
                    info.installStatus == 4 -> UpdatePhase.INSTALLING
                    info.updateAvailability == 2 -> UpdatePhase.AVAILABLE
                    info.updateAvailability == 1 -> UpdatePhase.CURRENT
                    else -> UpdatePhase.UNAVAILABLE
                }
                // The whole snapshot is replaced rather than copied, so earlier progress is
                // dropped, and the result goes only to done, not to the listen callback.
                current = AppUpdateSnapshot(
                    phase = phase,
                    versionCode = info.availableVersionCode,
                    versionName = info.availableVersionName
                )
                done(Result.success(current))
            }
            .addOnFailureListener { done(Result.failure(it)) }
    }

    override fun download(done: (Result<Boolean>) -> Unit) {
        manager.getAppUpdateInfo()
            .addOnSuccessListener { info ->
                if (info.availableVersionCode <= BuildConfig.VERSION_CODE) {
                    done(Result.failure(IllegalStateException("Update is not newer than the installed app")))
                    return@addOnSuccessListener
                }
                // An update already in status 1 is published as READY through the callback and
                // reported as success(false) without starting the flow.
                if (info.installStatus == 1) {
                    current = AppUpdateSnapshot(
                        phase = UpdatePhase.READY,
                        versionCode = info.availableVersionCode,
                        versionName = info.availableVersionName
                    )
                    callback?.invoke(current)
                    done(Result.success(false))
                    return@addOnSuccessListener
                }
                if (info.updateAvailability != 2) {
                    done(Result.failure(IllegalStateException("Update unavailable")))
                    return@addOnSuccessListener
                }
                // Success carries true only when the flow returns Activity.RESULT_OK, and any
                // other result code gives false.
                manager.startUpdateFlow(info, AppUpdateOptions.Builder().build())
                    .addOnSuccessListener { result -> done(Result.success(result == Activity.RESULT_OK)) }
                    .addOnFailureListener { done(Result.failure(it)) }
            }
            .addOnFailureListener { done(Result.failure(it)) }
    }

    override fun install(done: (Result<Unit>) -> Unit) {
        // No phase is checked here, so the caller decides when completing the update is
        // appropriate.
        manager.completeUpdate(AppUpdateOptions.Builder().build())
            .addOnSuccessListener { done(Result.success(Unit)) }
            .addOnFailureListener { done(Result.failure(it)) }
    }

    override fun close() {
        callback = null
        manager.unregisterListener(listener)
    }
}
