/*
 * Opens one account's reading, personal library, notebook and stats stores, and closes them
 * together. Non-guest database files get an account-derived prefix, while the guest uses
 * unprefixed names and may reuse a reading store passed in by the caller. On a non-guest account's
 * first open, the guest's appearance settings are copied in once.
 */
package ru.daltalio.reader

import android.content.Context

class AccountLibrary(
    context: Context,
    val accountKey: String,
    guestReading: ReadingStore? = null
) : AutoCloseable {
    val isGuest: Boolean = accountKey == "guest"
    /**
     * "user:42" qualifies, but a bare "user:" does not.
     */
    val cloudEligible: Boolean =
        accountKey.startsWith("user:") && accountKey.length > "user:".length
    private val prefix = if (isGuest) "" else "account-${cloudId(accountKey)}-"
    /**
     * A borrowed guest store is left for its owner to close.
     */
    private val ownsReading = !(isGuest && guestReading != null)
    val reading = if (isGuest && guestReading != null) guestReading
    else ReadingStore(context, "${prefix}reading.db")
    val personal = PersonalLibraryStore(context, "${prefix}personal-library.db")
    val notebook = NotebookStore(context, "${prefix}notebook.db")
    val stats = ReadingStats(context, "${prefix}reading-stats.db")

    init {
        require(accountKey.isNotBlank() && accountKey.length <= 512)
        // A new account starts with the guest's appearance settings, once.
        if (!isGuest &&
            reading.setting("account-appearance-initialized", "") != "yes"
        ) {
            // Without a passed guest store, a temporary ReadingStore opened with only the context
            // is read and closed below.
            val source = guestReading ?: ReadingStore(context)
            try {
                val defaults = mapOf(
                    "font" to "22",
                    "theme" to "paper",
                    "keep-awake" to "off",
                    "section-background" to "plain",
                    "reader-family" to "serif",
                    "reader-spacing" to "1.5",
                    "reader-margin" to "24"
                )
                val db = reading.writableDatabase
                db.beginTransaction()
                try {
                    // Each key gets the source's value, with the listed default passed as
                    // fallback.
                    defaults.forEach { (key, fallback) ->
                        reading.setting(key, source.setting(key, fallback), true)
                    }
                    // The marker is written in the same transaction, so a failure leaves neither
                    // defaults nor marker, and the copy is retried on the next open.
                    reading.setting("account-appearance-initialized", "yes", true)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            } finally {
                if (guestReading == null) source.close()
            }
        }
    }

    override fun close() {
        if (ownsReading) reading.close()
        personal.close()
        notebook.close()
        stats.close()
    }

    companion object {
        fun scope(profile: SiteProfile?): String = when {
            profile == null -> "guest"
            // A blank accountId falls back to the trimmed, lowercased email, so " A@x " and "a@x"
            // give the same key.
            profile.accountId.isNotBlank() -> "user:${profile.accountId}"
            else -> "legacy:${cloudId(profile.email.trim().lowercase())}"
        }
    }
}
