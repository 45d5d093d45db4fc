/*
 * Picks a background image for a screen key and draws it as a full-size cropped image. The bitmap
 * comes from the repository on the IO dispatcher, so the UI thread is not blocked while it loads.
 */
package ru.daltalio.reader

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unknown screens yield null, which makes SectionBackground draw nothing. The catalog and profile
 * screens share one image.
 */
fun sectionBackgroundAsset(screen: String): String? = when (screen) {
    "library" -> "home.webp"
    "atlas" -> "atlas.webp"
    "catalog", "profile" -> "catalog.webp"
    else -> null
}

@Composable
fun SectionBackground(screen: String, repo: BookRepository, paper: Color, dark: Boolean) {
    val asset = sectionBackgroundAsset(screen) ?: return
    // The state is keyed on asset, so switching screens restarts the load. Until the load
    // finishes, the value stays null and nothing is drawn.
    val bitmap by produceState<Bitmap?>(null, asset) {
        value = withContext(Dispatchers.IO) { repo.background(asset) }
    }
    bitmap?.let {
        Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}
