/*
 * Draws the app's settings and notifications screens with Jetpack Compose, and opens site pages in
 * an external viewer. SettingsScreen keeps no state of its own. It shows the theme, background,
 * font size, keep-awake flag and appearance it is given, and reports each change through a
 * callback. The caller must store the new value and recompose, or the selection will not move.
 * NotificationsScreen passes its ReadingStore straight to PushPanel. Both screens scroll
 * vertically and start with a back button that calls onBack.
 */
package ru.daltalio.reader

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Appends path verbatim after a fixed https host, so path should begin with a slash. The resulting
 * ACTION_VIEW intent goes to whichever app the system picks for web addresses.
 */
fun openSite(context: Context, path: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://reader-library.example$path")))
}

/**
 * Every value shown here comes from the parameters, and tapping a control only calls the matching
 * callback. With the defaults, the appearance controls show a fresh ReaderAppearance and drop its
 * changes, and the update section is hidden.
 */
@Composable
fun SettingsScreen(
    theme: String,
    font: Int,
    awake: Boolean,
    background: String,
    onTheme: (String) -> Unit,
    onBackground: (String) -> Unit,
    onFont: (Int) -> Unit,
    onAwake: (Boolean) -> Unit,
    onBack: () -> Unit,
    appearance: ReaderAppearance = ReaderAppearance(),
    onAppearance: (ReaderAppearance) -> Unit = {},
    updates: AppUpdates? = null,
) {
    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // staying pinned at the edges.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp)) {
        IconButton(onBack) { ComposableSingletonsSettingsScreen.getSettingsBackIcon()() }
        Text("Настройки", style = MaterialTheme.typography.headlineLarge)
        Text("Оформление", Modifier.padding(top = 26.dp, bottom = 10.dp), style = MaterialTheme.typography.titleLarge)
        // Each pair maps a stored theme key to its label, and only the key reaches onTheme. These
        // keys must match the values the caller keeps in theme, or no row shows as selected.
        listOf("paper" to "Бумага", "white" to "Белый фон", "night" to "Ночная тема").forEach { (value, label) ->
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(theme == value, onClick = { onTheme(value) }, role = Role.RadioButton), verticalAlignment = Alignment.CenterVertically) {
                // The radio button has a null onClick because the whole row is selectable. This
                // gives one tap target at least 48 dp tall that accessibility services announce as
                // a single radio button.
                RadioButton(theme == value, null, Modifier.padding(end = 12.dp)); Text(label)
            }
        }
        Text("Бумага — мягкий светлый оттенок для спокойного чтения.", style = MaterialTheme.typography.bodySmall)
        HorizontalDivider(Modifier.padding(vertical = 20.dp))
        Text("Фон основных разделов", style = MaterialTheme.typography.titleLarge)
        // Follows the same pattern as the theme list. Keys go to onBackground, and a row is
        // checked only when background equals its key.
        listOf("plain" to "Однотонный фон", "site" to "Библиотечный фон").forEach { (value, label) ->
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(background == value, onClick = { onBackground(value) }, role = Role.RadioButton), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(background == value, null, Modifier.padding(end = 12.dp)); Text(label)
            }
        }
        Text("Библиотечные изображения — в «Моих книгах», каталоге, атласе и профиле. Во время чтения остаётся выбранная тема без картинки.", style = MaterialTheme.typography.bodySmall)
        HorizontalDivider(Modifier.padding(vertical = 20.dp))
        Text("Чтение", style = MaterialTheme.typography.titleLarge)
        Text("Размер текста: $font", Modifier.padding(top = 18.dp))
        // A range of 12 to 30 with 17 steps gives 19 stops, one for each whole size, so the third
        // stop reports 14. toInt truncates, which only matters for a value that falls between
        // stops.
        Slider(font.toFloat(), { onFont(it.toInt()) }, valueRange = 12f..30f, steps = 17)
        Text("Размер можно менять двумя пальцами прямо на странице. Место чтения сохраняется.", style = MaterialTheme.typography.bodySmall)
        // Receives the same appearance object and callback that were passed to this screen.
        ReaderAppearanceControls(appearance, onAppearance)
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all the leftover width, which pushes the switch to the
            // end of the row.
            Text("Не гасить экран при чтении", Modifier.weight(1f)); Switch(awake, onAwake)
        }
        Text("Действует, пока открыта книга. Дольше расходует заряд батареи.", style = MaterialTheme.typography.bodySmall)
        HorizontalDivider(Modifier.padding(vertical = 24.dp))
        Text("Настройки и место чтения сохраняются автоматически на этом телефоне.", style = MaterialTheme.typography.bodySmall)
        // The divider sits inside the null check, so no empty separated section appears when
        // updates is absent.
        if (updates != null) {
            HorizontalDivider(Modifier.padding(vertical = 24.dp))
            UpdateSettingsActions(updates)
        }
        Text("ЛИСТОПАД · 0.6.0", Modifier.padding(vertical = 20.dp), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun NotificationsScreen(store: ReadingStore, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        IconButton(onBack) { NotificationsBackIcon() }
        Text("Уведомления", style = MaterialTheme.typography.headlineLarge)
        Text("Сообщения от команды ЛИСТОПАД на ваш телефон.", Modifier.padding(vertical = 20.dp))
        // This screen adds only the heading and text; it passes the store to PushPanel unchanged.
        PushPanel(store)
        HorizontalDivider(Modifier.padding(vertical = 24.dp))
        Text("Новости и поиск публикаций находятся в отдельной вкладке. Они доступны и с выключенными уведомлениями.", style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Calls the composable held by the shared singleton to draw the back icon in place.
 */
@Composable
private fun NotificationsBackIcon() = ComposableSingletonsSettingsScreen.getNotificationsBackIcon()()
