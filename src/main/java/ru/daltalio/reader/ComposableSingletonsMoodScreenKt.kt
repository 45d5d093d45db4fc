package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Has no RowScope receiver, so it suits a plain content slot; screen readers announce the
 * description because no visible text accompanies the icon.
 */
internal val `lambda_1617119123`: @Composable (() -> Unit) = {
    Icon(Icons.Default.ArrowBack, "Назад")
}

internal val `lambda_1209846282`: @Composable (RowScope.() -> Unit) = {
    Text("Изменить настроение")
}

internal val `lambda_2007792460`: @Composable (RowScope.() -> Unit) = {
    Text("Сбросить условия")
}

internal val `lambda_366407480`: @Composable (RowScope.() -> Unit) = {
    Text("Сбросить условия")
}

internal val `lambda_1187861933`: @Composable (RowScope.() -> Unit) = {
    Text("Открыть произведение")
}

internal val `lambda_326597719`: @Composable (RowScope.() -> Unit) = {
    Text("Посмотреть другие произведения")
}
