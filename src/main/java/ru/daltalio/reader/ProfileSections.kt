/*
 * Renders the profile screen as a one-level menu. A saveable string picks which section is drawn,
 * and every menu row, back button and system back press only rewrites that string. The account,
 * sync, backup and support bodies come from AccountPanel, LibrarySyncPanel, LibraryBackupPanel and
 * ProjectSupportPanel, which receive the stores and callbacks passed in. Moves to other screens go
 * out through the on… callbacks. ProfileMenuSurface, ProfileActionRow and ProfileActionDivider
 * build the rounded card lists used by the menu and by the reading, settings and help sections.
 * While the backup panel reports busy, leaving the data section is blocked.
 */
package ru.daltalio.reader

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Личный кабинет как простое меню разделов.
 */
@Composable
fun ProfileSections(
    repo: BookRepository,
    store: ReadingStore,
    session: SiteSession,
    revision: Int,
    onSettings: () -> Unit,
    onNotifications: () -> Unit,
    onProgress: () -> Unit,
    onNotebook: () -> Unit,
    onShelf: () -> Unit,
    onDownloads: () -> Unit,
    personal: PersonalLibraryStore?,
    stats: ReadingStats?,
    onChanged: () -> Unit,
    onAccountChanged: () -> Unit,
    syncEngine: LibrarySyncEngine?,
    guestImport: (@Composable () -> Unit)?,
    notebook: NotebookStore?,
    onBackupBusy: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    // Written only through LibraryBackupPanel's onBusyChanged. While it is true, both the
    // on-screen back button and the system back press keep the user in the data section.
    var backupBusy by remember { mutableStateOf(false) }
    // Current section key: "menu", "account", "reading", "data", "settings" or "help".
    // rememberSaveable keeps it across configuration changes. Any other value falls through to the
    // else branches below, giving the profile title and the main menu.
    var section by rememberSaveable { mutableStateOf("menu") }
    // Re-read whenever revision changes or the section switches, so coming back to the menu after
    // signing in shows the new name. Between those key changes the cached value is reused, and
    // only the menu row subtitle reads it.
    val profile = remember(revision, section) { session.profile() }
    val title = when (section) {
        "account" -> "Аккаунт"
        "reading" -> "Чтение и записи"
        "data" -> "Мои данные и резервная копия"
        "settings" -> "Настройки и уведомления"
        "help" -> "Помощь и поддержка"
        else -> "Профиль"
    }
    // Back presses are intercepted only outside the menu, so from the menu they pass on to the
    // enclosing navigation. During a backup the handler still consumes the press but does nothing.
    BackHandler(enabled = section != "menu") { if (!backupBusy) section = "menu" }
    // Each section gets its own composition, so scroll position starts fresh.
    key(section) {
        // The whole section scrolls as one column, with 16 dp between every child.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // This on-screen back button matches BackHandler and is disabled while a backup is
            // busy.
            if (section != "menu") {
                TextButton(
                    onClick = { section = "menu" },
                    enabled = !backupBusy,
                    contentPadding = PaddingValues(0.dp),
                ) { Text("← Назад") }
            }
            Text(title, style = MaterialTheme.typography.headlineMedium)
            // Each branch draws the body of one section, and the else branch is the main menu.
            when (section) {
                "account" -> {
                    AccountPanel(session, onAccountChanged)
                    // Guest import and sync appear only once the session has a profile. This
                    // branch calls session.profile() directly instead of using the cached value.
                    if (session.profile() != null) {
                        guestImport?.invoke()
                        // Sync needs both an engine and a non-blank accountId. A profile whose
                        // accountId is "" falls to the else branch.
                        if (syncEngine != null && session.profile()?.accountId?.isNotBlank() == true) {
                            HorizontalDivider(Modifier.padding(vertical = 4.dp))
                            LibrarySyncPanel(syncEngine, onChanged)
                        } else {
                            // The hint depends on which check failed. An accountId is present but
                            // syncEngine is null: the first text. A missing or blank accountId:
                            // the second text, asking the site to confirm a permanent ID.
                            Text(
                                if (session.profile()?.accountId?.isNotBlank() == true)
                                    "Откройте библиотеку аккаунта или присоедините сохранения телефона, чтобы включить синхронизацию."
                                else "Для общей библиотеки сайт должен подтвердить постоянный ID аккаунта.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The login link appears whether or not a profile exists. openSite gets a
                    // site-relative path.
                    TextButton(onClick = { openSite(context, "/login") }) {
                        Text("Войти или создать аккаунт")
                    }
                }
                "reading" -> {
                    Text("Данные на этом телефоне", style = MaterialTheme.typography.bodyMedium)
                    // Passes null for onAccount and false for withSettings, so only the library,
                    // downloads, notebook and progress rows show. Settings have their own section.
                    ProfileActions(onProgress, onSettings, onNotifications, null, onNotebook, onShelf, onDownloads, false)
                }
                "settings" -> {
                    // Both rows leave the profile through the caller's callbacks instead of
                    // changing section.
                    ProfileMenuSurface {
                        ProfileActionRow(
                            "Оформление и чтение",
                            "Шрифт, тема и вид страниц",
                            Icons.Default.Settings,
                        ) { onSettings() }
                        ProfileActionDivider()
                        ProfileActionRow(
                            "Уведомления",
                            "Новости проекта и напоминания о чтении",
                            Icons.Default.Notifications,
                        ) { onNotifications() }
                    }
                }
                "help" -> {
                    // Both rows open site pages by relative path.
                    ProfileMenuSurface {
                        ProfileActionRow(
                            "Помощь и связь",
                            "Связаться с командой МИРВКНИГЕ",
                            Icons.Default.Info,
                        ) { openSite(context, "/legal/contacts") }
                        ProfileActionDivider()
                        ProfileActionRow(
                            "Конфиденциальность",
                            "Как обрабатываются ваши данные",
                            Icons.Default.Info,
                        ) { openSite(context, "/legal/privacy") }
                    }
                    // Appears below the help card, followed by the version line.
                    ProjectSupportPanel()
                    Text("МИРВКНИГЕ · версия 0.6.0", style = MaterialTheme.typography.bodySmall)
                }
                "data" -> {
                    Text(
                        "Сохраните свои записи в файл или перенесите их из резервной копии.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The backup panel needs both personal and stats. If either is null, a retry
                    // hint shows instead.
                    when {
                        // The panel's busy flag is kept locally for the back-navigation locks and
                        // also forwarded to the caller through onBackupBusy.
                        personal != null && stats != null -> LibraryBackupPanel(
                            repo = repo,
                            store = store,
                            personal = personal,
                            stats = stats,
                            onChanged = onChanged,
                            notebook = notebook,
                            onBusyChanged = { busy ->
                                backupBusy = busy
                                onBackupBusy(busy)
                            },
                        )
                        else -> Text(
                            "Резервная копия сейчас недоступна. Вернитесь в профиль и попробуйте ещё раз.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                else -> {
                    // Main menu: a short note on where the phone data lives, then one card that
                    // sets section.
                    Text("Данные на этом телефоне", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Библиотека, места чтения, цитаты, заметки и прогресс — в разделе «Чтение и записи».",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    ProfileMenuSurface {
                        // Subtitle choice: a null or blank name shows the email, and no profile
                        // shows the sign-in prompt. For example, a name of " " shows the email.
                        ProfileActionRow(
                            "Аккаунт",
                            profile?.let { if (it.name.isNullOrBlank()) it.email else it.name }
                                ?: "Войти или зарегистрироваться",
                            Icons.Default.AccountCircle,
                        ) { section = "account" }
                        // A divider separates each pair of rows, so there are four dividers for
                        // five rows.
                        ProfileActionDivider()
                        ProfileActionRow(
                            "Чтение и записи",
                            "Моя библиотека, загрузки, цитаты и мой прогресс",
                            Icons.Default.Home,
                        ) { section = "reading" }
                        ProfileActionDivider()
                        ProfileActionRow(
                            "Мои данные и резервная копия",
                            "Сохранить или восстановить свои записи",
                            Icons.Default.Check,
                        ) { section = "data" }
                        ProfileActionDivider()
                        ProfileActionRow(
                            "Настройки и уведомления",
                            "Оформление, чтение и сообщения проекта",
                            Icons.Default.Settings,
                        ) { section = "settings" }
                        ProfileActionDivider()
                        ProfileActionRow(
                            "Помощь и поддержка",
                            "Связь с командой и поддержка проекта",
                            Icons.Default.Info,
                        ) { section = "help" }
                    }
                }
            }
            // Extra space after the last item, added on top of the 16 dp spacing and the bottom
            // padding.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Card container for menu rows: full width, 16 dp rounded corners, a slightly translucent surface
 * and a faint primary border. Content sits in a plain Column, so rows stack with no gap and the
 * dividers do the separating.
 */
@Composable
private fun ProfileMenuSurface(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
    ) { Column(content = content) }
}

/**
 * The screens kept on this phone. The account row shows only when [onAccount] is given, the
 * settings rows only with [withSettings] (the profile has its own section for them).
 */
@Composable
private fun ProfileActions(
    onProgress: () -> Unit,
    onSettings: () -> Unit,
    onNotifications: () -> Unit,
    onAccount: (() -> Unit)?,
    onNotebook: () -> Unit,
    onShelf: () -> Unit,
    onDownloads: () -> Unit,
    withSettings: Boolean,
) {
    // The account row and its divider are emitted together, so no divider leads the card when
    // onAccount is null.
    ProfileMenuSurface {
        if (onAccount != null) {
            ProfileActionRow("Аккаунт", "Вход, регистрация и синхронизация", Icons.Default.AccountCircle, onAccount)
            ProfileActionDivider()
        }
        ProfileActionRow("Моя библиотека", "Избранное, очередь и прочитанное", Icons.Default.Favorite, onShelf)
        ProfileActionDivider()
        ProfileActionRow("Загрузки", "Книги, сохранённые на телефоне", Icons.Default.Download, onDownloads)
        ProfileActionDivider()
        ProfileActionRow("Цитаты и заметки", "Записная книжка читателя", Icons.Default.Edit, onNotebook)
        ProfileActionDivider()
        ProfileActionRow("Мой прогресс", "Статистика и история чтения", Icons.Default.DateRange, onProgress)
        // Each settings row gets a divider before it. With withSettings false, the progress row
        // stays last with no trailing divider.
        if (withSettings) {
            ProfileActionDivider()
            ProfileActionRow("Оформление и чтение", "Шрифт, тема и вид страниц", Icons.Default.Settings, onSettings)
            ProfileActionDivider()
            ProfileActionRow("Уведомления", "Новости проекта и напоминания о чтении", Icons.Default.Notifications, onNotifications)
        }
    }
}

/** One row of a profile menu card: icon, title and a short line under it; the whole row is clickable. */
@Composable
private fun ProfileActionRow(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area and ripple cover the padded space as well.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null content description: accessibility services read the title text next to the icon
        // instead.
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        // weight(1f) lets the text column take the rest of the row after the icon and the 16 dp
        // gap.
        Column(Modifier.padding(start = 16.dp).weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Divider indented 56 dp: 16 dp row padding plus the 24 dp default icon plus the 16 dp gap. It
 * therefore starts under the text column, and its colour matches the card border.
 */
@Composable
private fun ProfileActionDivider() {
    HorizontalDivider(Modifier.padding(start = 56.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
}
