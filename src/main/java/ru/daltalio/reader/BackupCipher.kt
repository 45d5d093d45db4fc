package ru.daltalio.reader

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

// AES-256-GCM с PBKDF2-HMAC-SHA256. Аутентифицированное
// шифрование: неверный пароль/подмена всего файла детектируются целостностью GCM-тега.
object BackupCipher {
    // Сигнатура зашифрованной копии «MIRVBK02».
    private val MAGIC = "MIRVBK02".toByteArray(Charsets.US_ASCII)
    // magic(8) ‖ iterations-BE(4) ‖ salt(16) ‖ gcm-nonce(12)
    private const val HEADER_BYTES = 8 + 4 + 16 + 12
    // Число итераций PBKDF2: подбор ключа намеренно дорогой.
    private const val ITERATIONS = 600_000

    // Сразу ограничиваем вход и результат: открытый текст до 16 МБ, файл — плюс заголовок и GCM-тег (16 байт).
    const val MAX_FILE_BYTES = 16 * 1024 * 1024 + HEADER_BYTES + 16
    const val MAX_PLAIN_BYTES = 16 * 1024 * 1024

    fun isEncrypted(bytes: ByteArray): Boolean =
        bytes.size >= MAGIC.size && MAGIC.indices.all { bytes[it] == MAGIC[it] }

    private fun key(password: CharArray, salt: ByteArray): SecretKeySpec =
        // PBEKeySpec хранит копию пароля, поэтому после получения ключа обязательно очищаем
        // копию пароля и ключевой буфер.
        PBEKeySpec(password, salt, ITERATIONS, 256).run {
            try {
                val encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(this).encoded
                try {
                    SecretKeySpec(encoded, "AES")
                } finally {
                    // SecretKeySpec copies the bytes, so zeroing the derived buffer leaves the
                    // returned key intact.
                    encoded.fill(0)
                }
            } finally {
                clearPassword()
            }
        }

    fun encrypt(raw: String, password: CharArray): ByteArray =
        run {
            // decrypt accepts passwords from 1 character, so only new copies enforce the
            // 8-character minimum.
            require(password.size in 8..256) { "Пароль должен содержать от 8 до 256 символов" }
            val plain = raw.toByteArray(Charsets.UTF_8)
            try {
                // The limit counts UTF-8 bytes, not characters.
                require(plain.size <= MAX_PLAIN_BYTES) { "Резервная копия превышает 16 МБ" }
                val random = SecureRandom()
                // New salt and nonce on every call. Reusing a GCM nonce under the same key breaks
                // its confidentiality.
                val salt = ByteArray(16).also(random::nextBytes)
                val nonce = ByteArray(12).also(random::nextBytes)
                val header = ByteBuffer.allocate(HEADER_BYTES).put(MAGIC).putInt(ITERATIONS)
                    .put(salt).put(nonce).array()
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, nonce))
                cipher.updateAAD(header) // заголовок аутентифицирован, но не шифруется (нужен при разборе)
                // Output is the 40-byte header, then ciphertext plus the 16-byte tag. An empty
                // backup yields 56 bytes.
                header + cipher.doFinal(plain)
            } finally {
                // Открытая копия личных данных нам больше не нужна — она сразу используется AES-GCM.
                plain.fill(0)
            }
        }

    fun decrypt(file: ByteArray, password: CharArray): String {
        // 56 bytes is the smallest valid file: a 40-byte header plus the 16-byte tag around empty
        // plaintext.
        require(file.size in HEADER_BYTES + 16..MAX_FILE_BYTES && isEncrypted(file)) {
            "Это не защищённая копия МИРвКНИГЕ или файл повреждён"
        }
        require(password.size in 1..256) { "Введите пароль резервной копии" }
        val header = file.copyOfRange(0, HEADER_BYTES)
        val headerBuffer = ByteBuffer.wrap(header)
        headerBuffer.position(MAGIC.size)
        val iterations = headerBuffer.int
        // The stored count is read but only the built-in value is accepted, so the field works as
        // a format check.
        require(iterations == ITERATIONS) { "Версия защиты копии не поддерживается" }
        val salt = ByteArray(16).also(headerBuffer::get)
        val nonce = ByteArray(12).also(headerBuffer::get)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(password, salt), GCMParameterSpec(128, nonce))
            // The same header bytes as at encryption. Changing any header byte makes doFinal fail
            // the tag check.
            cipher.updateAAD(header)
            cipher.doFinal(file, HEADER_BYTES, file.size - HEADER_BYTES).let { plain ->
                try {
                    // This IllegalArgumentException is not a GeneralSecurityException, so it
                    // passes through the catch unchanged.
                    require(plain.size <= MAX_PLAIN_BYTES)
                    String(plain, Charsets.UTF_8)
                } finally {
                    plain.fill(0)
                }
            }
        } catch (e: GeneralSecurityException) {
            // Намеренно один ответ для неверного пароля и подмены: не помогаем подбирать пароль оракулом.
            throw IllegalArgumentException(
                "Неверный пароль или повреждённая копия. Данные телефона не изменены.")
        }
    }
}
