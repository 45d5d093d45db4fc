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
