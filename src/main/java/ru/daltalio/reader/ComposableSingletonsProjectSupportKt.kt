package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Created once at top level, so every use shares this instance.
 */
internal val `lambda_3732586`: @Composable (RowScope.() -> Unit) = {
    Text("Поддержать проект")
}

internal val `lambda_850286271`: @Composable (RowScope.() -> Unit) = {
    Text("Условия пожертвования и реквизиты")
}
