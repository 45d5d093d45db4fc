/*
 * Two row-scoped text labels for supporting the project. As top-level values, every call site
 * reuses the same lambda.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val supportProjectLabel: @Composable (RowScope.() -> Unit) = {
    Text("Поддержать проект")
}

internal val donationTermsLabel: @Composable (RowScope.() -> Unit) = {
    Text("Условия пожертвования и реквизиты")
}
