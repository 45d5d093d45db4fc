/*
 * Holds composable lambdas for a link back to the profile and for opening the account on the
 * website. Each one has a RowScope receiver, so it can go into any row-scoped content slot, such
 * as a Button's content.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has no content description, so accessibility services skip it and read the text
 * instead; the 8 dp spacer keeps the arrow apart from the text.
 */
internal val backToProfileLabel: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.Default.ArrowBack, null, Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text("К профилю")
}

/**
 * Text only: the trailing arrow is a character in the string, not an icon.
 */
internal val openSiteAccountLabel: @Composable (RowScope.() -> Unit) = {
    Text("Открыть аккаунт на сайте ↗")
}
