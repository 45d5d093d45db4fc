/*
 * Exports the backup and encrypts it with pass on Dispatchers.IO; a null backup throws
 * IllegalArgumentException.
 */
package ru.daltalio.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun encryptBackup(backup: FullLibraryBackup?, pass: CharArray) =
    withContext(Dispatchers.IO) {
        BackupCipher.encrypt(requireNotNull(backup).export(), pass)
    }
