package ru.daltalio.reader

/**
 * IDLE is the phase of the update gateway's starting snapshot.
 */
enum class UpdatePhase {
    IDLE,
    CHECKING,
    CURRENT,
    AVAILABLE,
    DOWNLOADING,
    READY,
    INSTALLING,
    UNAVAILABLE
}

/**
 * The phase an install event gives, with the same rules as a check: a version not newer than the
 * installed one keeps the current phase.
 */
internal fun updatePhaseFromInstallStatus(status: Int, current: AppUpdateSnapshot, installedVersion: Long): UpdatePhase = when {
    current.versionCode <= installedVersion -> current.phase
    status == 1 -> UpdatePhase.READY
    status == 2 || status == 5 -> UpdatePhase.DOWNLOADING
    status == 4 -> UpdatePhase.INSTALLING
    else -> current.phase
}
