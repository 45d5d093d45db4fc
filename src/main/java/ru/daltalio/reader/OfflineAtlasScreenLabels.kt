/*
 * Two row-scoped composable text labels: one for the simplified map and one for the user's books.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val simpleAtlasLabel: @Composable (RowScope.() -> Unit) = {
    Text("Упрощённая карта")
}

internal val myBooksLabel: @Composable (RowScope.() -> Unit) = {
    Text("Мои книги")
}
