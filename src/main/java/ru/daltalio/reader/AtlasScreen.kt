/*
 * Shows a literary atlas built from the repository's atlas JSON: a zoomable map of regions, a
 * searchable author list, and a region view listing its authors with portraits, books and portrait
 * credits. AtlasScreen owns the search query and the selected region id. AtlasMap reports a tapped
 * region through a callback that sets the selection, while typing in the search field clears it,
 * so only one of the two lists is shown at a time. AtlasMap draws SVG path data from a 1600 by 900
 * coordinate space scaled to the canvas. It keeps a MapViewport for zoom and pan and persists it
 * through ReadingStore as the zoom plus offsets divided by the canvas size.
 */
package ru.daltalio.reader

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Region
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Regions are sorted by name once and remembered, and the query and selection survive
 * configuration changes through rememberSaveable. The selected region, its entry under
 * literary.regions and the authors linked to it are looked up by id on every recomposition.
 */
@Composable fun AtlasScreen(repo: BookRepository, onBook:(String) -> Unit,illustrated:Boolean=false,store:ReadingStore?=null) {
    val atlas = repo.atlas
    val regions = remember { atlas.getJSONArray("regions").objects().sortedBy{it.getString("name")} }
    val authors = remember { atlas.getJSONArray("authors").objects() }
    var query by rememberSaveable { mutableStateOf("") }
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    val selectedRegion = regions.firstOrNull { it.getString("id") == selectedId }
    val selectedRegionLiterary = atlas.getJSONObject("literary").getJSONArray("regions").objects().firstOrNull { it.getString("id") == selectedId }
    // An author matches when any entry in its regions array has a regionId equal to the selection;
    // this list is shown only while a region is selected.
    val matchingAuthors = authors.filter { author -> author.getJSONArray("regions").objects().any { it.getString("regionId") == selectedId } }
    // While a region is open, the system back gesture returns to the full list instead of leaving
    // the screen.
    BackHandler(enabled = selectedId != null) { selectedId = null }
    LazyColumn(contentPadding = PaddingValues(horizontal=24.dp,vertical=14.dp)) {
        item {
            Text("Литературный атлас", style = MaterialTheme.typography.headlineMedium)
            Text("${regions.size} регионов · ${authors.size} писателя и поэта", Modifier.padding(top = 8.dp, bottom = 18.dp))
            // Picking a region on the map also clears the search text, and editing the search on
            // the next line clears the selection, so the two views never mix.
            AtlasMap(regions, selectedId, illustrated,store) { selectedId = it; query = "" }
            OutlinedTextField(query, { query = it; selectedId = null }, Modifier.fillMaxWidth().padding(vertical = 18.dp), label = { Text("Поиск писателя") }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = MaterialTheme.colorScheme.surface, unfocusedContainerColor = MaterialTheme.colorScheme.surface))
        }
        if (selectedRegion != null) {
            item {
            TextButton(onClick={selectedId=null}){Text("← Все регионы")};Text(selectedRegion.getString("name"),style=MaterialTheme.typography.headlineMedium)
            selectedRegionLiterary?.let{Text(it.optString("intro"),Modifier.padding(vertical=18.dp))}
        }
            // Author ids are used as lazy list keys and so must be distinct within the atlas.
            items(matchingAuthors, key={it.getString("id")}) { author ->
                val place=author.getJSONArray("regions").objects().firstOrNull{it.getString("regionId")==selectedId}
                Row(Modifier.fillMaxWidth().padding(vertical=10.dp)) {
                    author.optJSONObject("portrait")?.let{AuthorPortrait(repo,it,author.getString("name"))}
                    Column(Modifier.padding(start=14.dp)) {
                        Text(author.getString("name"),style=MaterialTheme.typography.titleMedium)
                        // The note comes from this author's entry for the selected region and is
                        // shown only when it is not blank.
                        place?.optString("note")?.takeIf{it.isNotBlank()}?.let{Text(it)}
                        author.optJSONArray("books")?.objects().orEmpty().forEach{book->TextButton({onBook(book.getString("id"))}){Text(book.optString("title"))}}
                        author.optJSONObject("portrait")?.let{PortraitCredit(it)}
                    }
                }
            }
            if(matchingAuthors.isEmpty()) item{Text("Для этого региона пока нет книг или авторов.",Modifier.padding(16.dp))}
        } else {
            // Matching is a case-insensitive substring test with ё folded to е on both sides, so a
            // blank or whitespace-only query lists every author.
            val visible=authors.filter{it.getString("name").lowercase().replace('ё','е').contains(query.trim().lowercase().replace('ё','е'))}
            // Tapping an author opens that author's first listed region; an author with no regions
            // yields a null id, and the list stays as it is.
            items(visible, key={it.getString("id")}) { author ->
                TextButton({selectedId=author.getJSONArray("regions").objects().firstOrNull()?.getString("regionId")},Modifier.fillMaxWidth()){Text(author.getString("name"))}
            }
        }
    }
}
/**
 * The portrait loads on the IO dispatcher and reloads only when its key changes. Until then, or if
 * the load yields null, the box shows the first letter of each of the first two words of the name.
 */
@Composable fun AuthorPortrait(repo: BookRepository, portrait:JSONObject, name:String) {
    val portraitKey=portrait.optString("key")
    val bitmap by produceState<android.graphics.Bitmap?>(null, portraitKey){value=withContext(Dispatchers.IO){repo.loadAuthorPortrait(portrait)}}
    val crop=portrait.optJSONObject("crop")
    Box(Modifier.width(88.dp).height(110.dp).clipToBounds().background(MaterialTheme.colorScheme.surfaceVariant),contentAlignment=Alignment.Center){
        // Crop x and y are percentages mapped to an alignment bias by value/50-1, so 0 is the left
        // or top edge, 50 the centre and 100 the right or bottom. With no crop, the defaults 50
        // and 25 give a bias of (0, -0.5), which favours the upper half of the cropped image.
        bitmap?.let{Image(it.asImageBitmap(),"Портрет: $name",Modifier.fillMaxSize(),alignment=BiasAlignment(((crop?.optDouble("x",50.0)?:50.0)/50.0-1.0).toFloat(),((crop?.optDouble("y",25.0)?:25.0)/50.0-1.0).toFloat()),contentScale=ContentScale.Crop)}
        ?: Text(name.split(" ").take(2).joinToString(""){it.take(1)})
    }
}
/**
 * Credits sit behind a toggle; when they are shown, blank artist, credit and license fields are
 * dropped and the rest are joined with a dot separator.
 */
@Composable fun PortraitCredit(portrait:JSONObject){
    val context=LocalContext.current;var expanded by remember{mutableStateOf(false)};TextButton(onClick={expanded=!expanded}){Text(if(expanded)"Скрыть источник портрета" else "Источник портрета")}
if(expanded){
    val credits=listOf(portrait.optString("artist"),portrait.optString("credit"),portrait.optString("license")).filter{it.isNotBlank()}
    Text(credits.joinToString(" · "),style=MaterialTheme.typography.bodySmall)
    listOf("source" to "Источник изображения ↗","licenseUrl" to "Условия использования ↗").forEach{(key,label)->portrait.optString(key).takeIf{it.startsWith("https://")}?.let{url->TextButton({context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))}){Text(label)}}}
}
}
@Composable private fun AtlasMap(regions: List<JSONObject>, selectedId:String?, illustrated:Boolean, store:ReadingStore?, onSelect:(String)->Unit) {
    // Paths are parsed and remembered once, in region order; that order also sets the drawing
    // order and decides which region wins a tap where regions overlap.
    val regionPaths = remember { regions.map{it.getString("id") to PathParser.createPathFromPathData(it.getString("d"))!!} }
    // Each path also becomes a Region clipped to the 1600 by 900 world rectangle, which is used
    // only to hit-test taps at integer world coordinates.
    val hitPaths = remember { regionPaths.map{(id,path)->id to Region().also{it.setPath(path,Region(0,0,1600,900))}} }
    var viewport by remember { mutableStateOf(MapViewport()) }
    var bounds by remember { mutableStateOf(IntSize.Zero) }
    // The effect restarts whenever the viewport or bounds change, so the delay acts as a debounce:
    // the viewport is written only after it has stayed unchanged for 300 ms.
    LaunchedEffect(viewport,bounds){ delay(300); saveViewport(store,bounds,viewport) }
    DisposableEffect(Unit){onDispose{saveViewport(store,bounds,viewport)}}
    // The gesture handlers are installed once with pointerInput(Unit), so they reach the selection
    // callback through this updated state.
    val currentOnSelect by rememberUpdatedState(onSelect)
    Column {
        Canvas(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clipToBounds().onSizeChanged {
            // The first measurement restores the saved viewport, later ones rescale the offsets to the new size.
            if(bounds==IntSize.Zero && store!=null){
                // Saved values that are missing, unparsable or not finite fall back to zoom 1 and
                // offset 0, and zoom is clamped to the same 1 to 12 range the buttons allow.
                val zoom=store.setting("atlas-zoom","1").toFloatOrNull()?.takeIf{it.isFinite()}?.coerceIn(1f,12f)?:1f
                val x=store.setting("atlas-x","0").toFloatOrNull()?.takeIf{it.isFinite()}?:0f
                val y=store.setting("atlas-y","0").toFloatOrNull()?.takeIf{it.isFinite()}?:0f
                // Offsets are rebuilt from the stored fractions and kept in the range where the
                // zoomed map still covers the canvas. For width 1000, zoom 2 and a saved x of
                // -0.3, x becomes -300, which lies inside [-1000, 0].
                viewport=MapViewport(zoom,(x*it.width).coerceIn(-it.width*(zoom-1f),0f),(y*it.height).coerceIn(-it.height*(zoom-1f),0f))
            } else if(bounds.width>0&&bounds.height>0 && it!=bounds) viewport=viewport.copy(x=viewport.x/bounds.width*it.width,y=viewport.y/bounds.height*it.height)
            bounds=it
        }
            .semantics{contentDescription="Карта регионов, масштаб ${(viewport.zoom*100).toInt()}%"}
            .pointerInput(Unit){detectTapGestures { tap -> val worldX=viewport.worldX(tap.x,size.width.toFloat()); val worldY=viewport.worldY(tap.y,size.height.toFloat()); hitPaths.firstOrNull{it.second.contains(worldX.toInt(),worldY.toInt())}?.first?.let(currentOnSelect) }}
            .pointerInput(Unit){detectTransformGestures { centroid, pan, zoom, _ -> viewport=viewport.transform(size.width.toFloat(),size.height.toFloat(),centroid.x,centroid.y,zoom,pan.x,pan.y) }}) {
            // Drawing goes through the native Android canvas so the parsed android.graphics.Path
            // objects can be drawn directly with one reused Paint.
            val canvas = drawContext.canvas.nativeCanvas
            val fill = Paint(Paint.ANTI_ALIAS_FLAG)
            // After the pan translation, world space is scaled by zoom times canvas size over 1600
            // and 900, so world x 800 at zoom 1 on a 1000 px canvas lands at 500 px. The save and
            // restore pair keeps this transform from reaching later draws.
            canvas.save(); canvas.clipRect(0f,0f,size.width,size.height); canvas.translate(viewport.x, viewport.y); canvas.scale(viewport.zoom * size.width / 1600f, viewport.zoom * size.height / 900f)
            regionPaths.forEachIndexed { index, (id, path) ->
                fill.style = Paint.Style.FILL
                // The selected region gets a highlight colour that depends on illustrated, and
                // other regions cycle through five tints by index; for example, index 3 gives
                // rgb(196, 214, 194).
                fill.color = if (id == selectedId) if(illustrated) Color.rgb(214,179,108) else Color.rgb(40, 85, 75) else Color.rgb(175 + 7 * (index % 5), 196 + 6 * (index % 5), 173 + 7 * (index % 5))
                canvas.drawPath(path, fill)
                // Each region is filled and then stroked with the same Paint, so its outline sits
                // over its own fill but can be partly covered by regions drawn later. The selected
                // outline is thicker.
                fill.style = Paint.Style.STROKE
                fill.strokeWidth = if(id==selectedId)5f else 2f
                fill.color = Color.rgb(250,247,238)
                canvas.drawPath(path, fill)
            }
            canvas.restore()
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("${(viewport.zoom * 100).toInt()}%", style = MaterialTheme.typography.labelLarge)
            OutlinedButton({
                // The zoom buttons scale by 1.5 about the canvas centre and are disabled at the 1
                // and 12 limits.
                viewport=viewport.transform(bounds.width.toFloat(),bounds.height.toFloat(),bounds.width/2f,bounds.height/2f,1f/1.5f)
            }, enabled = viewport.zoom > 1f, modifier = Modifier.size(48.dp).semantics{contentDescription="Уменьшить карту"}, contentPadding = PaddingValues(0.dp)) { Text("-") }
            OutlinedButton({
                viewport=viewport.transform(bounds.width.toFloat(),bounds.height.toFloat(),bounds.width/2f,bounds.height/2f,1.5f)
            }, enabled = viewport.zoom < 12f, modifier = Modifier.size(48.dp).semantics{contentDescription="Увеличить карту"}, contentPadding = PaddingValues(0.dp)) { Text("+") }
            // Reset replaces the viewport with a default MapViewport, which the debounced effect
            // then saves.
            TextButton({ viewport = MapViewport() }) { Text("Сброс") }
        }
        Text("Разведите два пальца для увеличения. Перемещайте карту пальцем.", style = MaterialTheme.typography.bodySmall)
    }
}
// Offsets are stored as fractions of the map size.
internal fun saveViewport(store:ReadingStore?,bounds:IntSize,viewport:MapViewport){if(store!=null&&bounds.width>0&&bounds.height>0){store.setting("atlas-zoom",viewport.zoom.toString(),true);store.setting("atlas-x",(viewport.x/bounds.width).toString(),true);store.setting("atlas-y",(viewport.y/bounds.height).toString(),true)}}
