package ru.daltalio.reader

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun Brand(onSearch: (() -> Unit)? = null, compact: Boolean = false) {
    // Compact mode shrinks the vertical padding from 16dp to 6dp and the image height from 65dp to
    // 44dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = if (compact) 6.dp else 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Light content colour (luminance above 0.5) means a dark background, so the light lockup
        // is drawn. Otherwise the dark one is used.
        val brandImage = if (LocalContentColor.current.luminance() > 0.5f) {
            R.drawable.brand_lockup_light
        } else {
            R.drawable.brand_dark
        }
        Image(
            painter = painterResource(brandImage),
            contentDescription = "МИРВКНИГЕ",
            modifier = Modifier
                .weight(1f)
                .height(if (compact) 44.dp else 65.dp)
                .padding(end = 16.dp),
            alignment = Alignment.CenterStart,
            contentScale = ContentScale.Fit
        )
        // The search button appears only when a callback is given. Without one, the brand image
        // takes the whole row through its weight.
        if (onSearch != null) {
            IconButton(onClick = onSearch) {
                Icon(
                    Icons.Rounded.Search,
                    contentDescription = "Найти книгу",
                    modifier = Modifier.size(30.dp)
                )
            }
        }
    }
}

@Composable
fun Cover(book: Book, repo: BookRepository, modifier: Modifier) {
    // Starts as null, so the title text shows until a bitmap arrives. The loader reruns whenever
    // slug or cover changes, and decoding runs on the IO dispatcher to keep it off the main
    // thread.
    val bitmap = produceState<Bitmap?>(null, book.slug, book.cover) {
        value = withContext(Dispatchers.IO) { repo.coverBytes(book)?.decodeBitmap() }
        value = withContext(Dispatchers.IO) { repo.fallbackCover(book)?.decodeBitmap() }
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // A null bitmap, whether still loading, missing or failed to decode, falls through to the
        // serif title, capped at four lines.
        bitmap.value?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Обложка: ${book.title}",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
            ?: Text(
                text = book.title,
                modifier = Modifier.padding(8.dp),
                fontFamily = FontFamily.Serif,
                maxLines = 4
            )
    }
}
