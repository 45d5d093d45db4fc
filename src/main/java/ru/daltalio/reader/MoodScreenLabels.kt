/*
 * Label content for the mood screen: one back-arrow icon and four row-scoped text labels, kept as
 * top-level values so each use shares one lambda.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * It has no RowScope receiver, so it fits a plain composable slot such as an icon slot. Its
 * content description is what accessibility services announce.
 */
internal val moodBackIcon: @Composable (() -> Unit) = {
    Icon(Icons.Default.ArrowBack, "Назад")
}

internal val changeMoodLabel: @Composable (RowScope.() -> Unit) = {
    Text("Изменить настроение")
}

internal val resetConditionsLabel: @Composable (RowScope.() -> Unit) = {
    Text("Сбросить условия")
}

internal val openWorkLabel: @Composable (RowScope.() -> Unit) = {
    Text("Открыть произведение")
}

internal val otherWorksLabel: @Composable (RowScope.() -> Unit) = {
    Text("Посмотреть другие произведения")
}
