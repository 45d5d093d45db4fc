/*
 * Callback that opens source as a URI through an ACTION_VIEW intent.
 */
package ru.daltalio.reader

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenUrlAction(
    private val context: Context,
    private val source: String,
) : () -> Unit {
    override fun invoke() {
        // startActivity throws ActivityNotFoundException when no installed app handles the URI.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source)))
    }
}
