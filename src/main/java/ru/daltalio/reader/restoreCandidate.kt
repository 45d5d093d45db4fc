/*
 * Restores the candidate's raw data into the backup; a null backup throws
 * IllegalArgumentException.
 */
package ru.daltalio.reader

internal suspend fun restoreCandidate(backup: FullLibraryBackup?, candidate: PreparedLibraryBackup) =
    requireNotNull(backup).restore(candidate.raw)
