/*
 * Opens a donation form or a support page in a Custom Tab and offers a Compose panel with two
 * entry points to it. ProjectSupportPanel takes the Context from composition and passes it to
 * openProjectSupport, whose boolean flag picks the page to load. When no activity can show the
 * tab, a long toast asks the user to open the support address in a browser instead.
 */
package ru.daltalio.reader

import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

private const val DONATION_PAGE =
    "https://pay.best2pay.net/webapi/UniPayForm?sector=SECTOR_ID&code=643&description=%D0%9F%D0%BE%D0%B6%D0%B5%D1%80%D1%82%D0%B2%D0%BE%D0%B2%D0%B0%D0%BD%D0%B8%D0%B5&mtd_ref=MERCHANT_REF"

/**
 * Passing true selects the support and conditions page, while the default false selects the
 * donation form, so callers that leave out the argument get the form.
 */
fun openProjectSupport(context: Context, conditions: Boolean = false) {
    val url = if (conditions) "https://reader-support.example/support" else DONATION_PAGE
    // Only ActivityNotFoundException from launchUrl is caught, and the toast text is the same
    // whichever page failed to open.
    try {
        // The tab shows the page title, hides the share action and paints its toolbar in one fixed
        // colour for both light and dark schemes.
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(Color.rgb(44, 64, 55)).build(),
            ).build().launchUrl(context, Uri.parse(url))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(
            context,
            "Откройте reader-support.example/support в браузере",
            Toast.LENGTH_LONG,
        ).show()
    }
}

@Composable
fun ProjectSupportPanel() {
    // Read once during composition, so both click lambdas launch with this same Context.
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxWidth()) {
        OutlinedButton(
            onClick = { openProjectSupport(context) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Добровольное пожертвование") }
        Text(
            text = "Добровольное пожертвование на развитие МИРвКНИГЕ. Чтение остаётся бесплатным. Форма Best2Pay откроется в защищённом окне с возвратом в приложение.",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        // Passes true, so this button opens the support and conditions page instead of the
        // donation form.
        TextButton(onClick = { openProjectSupport(context, true) }) {
            Text("Страница поддержки и условия")
        }
    }
}
