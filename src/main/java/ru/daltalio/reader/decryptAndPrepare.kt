/*
 * Decrypts bytes with pass, then passes the plaintext and backup to prepare.
 */
package ru.daltalio.reader

internal suspend fun decryptAndPrepare(
    backup: FullLibraryBackup,
    bytes: ByteArray,
    pass: CharArray
) = prepare(backup, BackupCipher.decrypt(bytes, pass))
