package ru.daltalio.reader

/**
 * Decryption runs in the caller's context, not switched to IO.
 */
private suspend fun decryptAndPrepare(
    backup: FullLibraryBackup,
    bytes: ByteArray,
    pass: CharArray
) = prepare(backup, BackupCipher.decrypt(bytes, pass))
