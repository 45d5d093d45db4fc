/*
 * Shows an interactive atlas in a WebView whose pages come only from files bundled in the app,
 * with a simplified Compose map as a fallback. The WebView starts at a stored location, or at the
 * bundled index page when there is none. Every request goes through shouldInterceptRequest, which
 * serves allowed asset paths and answers everything else with an empty error. Link taps are sent
 * either to a book screen, to home or to a Custom Tab. Visited URLs feed currentLocation, which is
 * saved with a debounce and again on pause and dispose. Creation failures, main-frame errors and
 * renderer crashes set unavailable, which swaps the WebView for a recovery screen that can open
 * AtlasScreen.
 */
package ru.daltalio.reader

import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import java.io.ByteArrayInputStream
import java.io.IOException

import kotlinx.coroutines.delay

/**
 * The early returns below pick exactly one of three bodies: AtlasScreen when simpleAtlas is set,
 * the recovery column when unavailable is set, and otherwise the WebView with a progress bar.
 */
@Composable
fun OfflineAtlasScreen(
    repo: BookRepository,
    onBook: (String) -> Unit,
    onHome: () -> Unit,
    illustrated: Boolean = false,
    store: ReadingStore? = null,
) {
    val recoveryContext = LocalContext.current
    val webLifecycle = LocalLifecycleOwner.current.lifecycle
    // The WebView clients are built once in the factory and outlive recompositions, so they read
    // these holders to reach the latest callbacks rather than the ones captured on the first
    // composition.
    val openBook by rememberUpdatedState(onBook)
    val openHome by rememberUpdatedState(onHome)
    // Set in the factory and cleared in onRelease; the back handler and the lifecycle observer use
    // it only while it is non-null.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var simpleAtlas by remember { mutableStateOf(false) }
    var unavailable by remember { mutableStateOf(false) }
    // Only onPageFinished writes this, and it never sets it back to true, so the bar covers the
    // first load only.
    var pageWorking by remember { mutableStateOf(true) }
    // Computed once per composition entry; when there is no store or AtlasContent.savedLocation
    // returns null, the bundled index page is used.
    val initialLocation = remember {
        AtlasContent.savedLocation(store?.setting(AtlasLocationKey, "").orEmpty())
            ?: "https://appassets.androidplatform.net/atlas/index.html"
    }
    var currentLocation by remember { mutableStateOf(initialLocation) }

    // Each change of currentLocation cancels the running effect and restarts it, so a burst of
    // navigations writes once; changes at 0 ms and 100 ms give a single save at about 400 ms.
    LaunchedEffect(currentLocation) {
        delay(300)
        store?.setting(AtlasLocationKey, currentLocation, true)
    }
    // The observer reads currentLocation through its state holder, so it sees the latest value at
    // event time. Saving on pause and on dispose keeps a location that changed less than 300 ms
    // earlier, whose debounced save may never run.
    DisposableEffect(webLifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                store?.setting(AtlasLocationKey, currentLocation, true)
                webView?.onPause()
            } else if (event == Lifecycle.Event.ON_RESUME) {
                webView?.onResume()
            }
        }
        webLifecycle.addObserver(observer)
        onDispose {
            webLifecycle.removeObserver(observer)
            store?.setting(AtlasLocationKey, currentLocation, true)
        }
    }

    // Turned off for the simplified map so that AtlasScreen or the system handles back there. The
    // page script gets the first chance. evaluateJavascript passes its result as a JSON string, so
    // only a literal true counts as handled. The identity check drops a result that arrives after
    // the WebView was replaced or released. Otherwise WebView history is used, then home.
    BackHandler(enabled = !simpleAtlas) {
        val active = webView
        if (active != null && !unavailable) {
            // The page may handle back itself and report "true".
            active.evaluateJavascript("window.DALTALIO_ATLAS_BACK ? window.DALTALIO_ATLAS_BACK() : false") { handled ->
                if (webView === active && handled != "true") {
                    if (active.canGoBack()) active.goBack() else openHome()
                }
            }
        } else {
            openHome()
        }
    }

    // Leaving the AndroidView out of composition triggers its onRelease, so no WebView is kept
    // alive behind this screen.
    if (simpleAtlas) {
        AtlasScreen(repo, onBook, illustrated, store)
        return
    }

    // Reached after WebView creation fails, a main-frame load error, or a renderer crash; nothing
    // shown here sets unavailable back to false.
    if (unavailable) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Не удалось открыть полный атлас", style = MaterialTheme.typography.headlineMedium)
            Text("Для карты нужен работающий Android System WebView. Можно открыть упрощённую карту регионов — она также доступна без интернета.")
            OutlinedButton(onClick = { simpleAtlas = true }) { Text("Упрощённая карта") }
            TextButton(onClick = openHome) { Text("К изданиям") }
        }
        return
    }

    Box(Modifier.fillMaxSize()) {
        // The factory runs when the AndroidView enters composition and returns a fully configured
        // WebView or a blank placeholder.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                try {
                WebView(context).also { view ->
                    webView = view
                    view.setBackgroundColor(Color.rgb(11, 17, 13))
                    view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                    // Script and DOM storage stay on for the page. File, content and network
                    // loading are off, so its content comes from the responses built in
                    // shouldInterceptRequest.
                    view.settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        allowFileAccess = false
                        allowContentAccess = false
                        @Suppress("DEPRECATION")
                        allowFileAccessFromFileURLs = false
                        @Suppress("DEPRECATION")
                        allowUniversalAccessFromFileURLs = false
                        blockNetworkLoads = true
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        safeBrowsingEnabled = true
                        javaScriptCanOpenWindowsAutomatically = false
                        setSupportMultipleWindows(false)
                        setGeolocationEnabled(false)
                        mediaPlaybackRequiresUserGesture = true
                        // Works with the no-store header so that the served assets are not kept in
                        // a cache.
                        cacheMode = WebSettings.LOAD_NO_CACHE
                    }
                    // Third-party cookies are refused for this view.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
                    // Every permission request is denied, and file choosers are cancelled by
                    // handing back null and returning true to claim the callback.
                    view.webChromeClient = object : WebChromeClient() {
                        override fun onPermissionRequest(request: PermissionRequest) = request.deny()
                        override fun onShowFileChooser(
                            view: WebView,
                            callback: ValueCallback<Array<Uri>>,
                            params: FileChooserParams,
                        ): Boolean {
                            callback.onReceiveValue(null)
                            return true
                        }
                    }
                    // Download requests start nothing; the user only sees a toast.
                    view.setDownloadListener { _, _, _, _, _ ->
                        Toast.makeText(
                            context,
                            "Книги скачиваются через раздел «Загрузки»",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    view.webViewClient = object : WebViewClient() {
                        // Only GET requests whose URL AtlasContent.assetPath maps to a path are
                        // served, from atlas-web/ in the app assets; everything else gets an empty
                        // 403. The MIME type comes from the text after the last dot, so
                        // region.json gives application/json, and a path with no dot gives
                        // text/plain. A missing asset raises IOException and becomes a 404.
                        override fun shouldInterceptRequest(
                            view: WebView,
                            request: WebResourceRequest,
                        ): WebResourceResponse {
                            val relative = if (request.method == "GET") {
                                AtlasContent.assetPath(request.url.toString())
                            } else null
                            if (relative == null) return blockedAtlasResponse()
                            return try {
                                WebResourceResponse(
                                    relative.substringAfterLast('.').let { extension ->
                                        when (extension) {
                                            "html" -> "text/html"
                                            "js" -> "application/javascript"
                                            "json" -> "application/json"
                                            "css" -> "text/css"
                                            "png" -> "image/png"
                                            "jpg", "jpeg" -> "image/jpeg"
                                            "webp" -> "image/webp"
                                            "gif" -> "image/gif"
                                            "svg" -> "image/svg+xml"
                                            else -> "text/plain"
                                        }
                                    },
                                    "UTF-8",
                                    200,
                                    "OK",
                                    atlasHeaders(),
                                    context.assets.open("atlas-web/$relative"),
                                )
                            } catch (_: IOException) {
                                blockedAtlasResponse(404, "Not Found")
                            }
                        }

                        // Asset URLs load inside the WebView; every other URL is blocked by
                        // returning true. Only main-frame GET navigations started by a user
                        // gesture trigger an action; others are dropped silently. A known book
                        // slug opens the book, the home URL returns home, an external link opens a
                        // Custom Tab, and anything else shows a toast.
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean {
                            val target = request.url.toString()
                            if (AtlasContent.assetPath(target) != null) return false
                            if (request.isForMainFrame && request.hasGesture() && request.method == "GET") {
                                val slug = AtlasContent.bookSlug(target)
                                when {
                                    slug != null -> openKnownBook(context, repo, slug, openBook)
                                    AtlasContent.isHome(target) -> openHome()
                                    AtlasContent.externalLink(target) -> try {
                                        CustomTabsIntent.Builder()
                                            .setShowTitle(true)
                                            .build()
                                            .launchUrl(context, request.url)
                                    } catch (_: ActivityNotFoundException) {
                                        // No app could handle the Custom Tab intent, so a toast is
                                        // shown instead of crashing.
                                        Toast.makeText(context, "Не найден браузер для открытия источника", Toast.LENGTH_LONG).show()
                                    }
                                    else -> Toast.makeText(context, "Эта ссылка не поддерживается", Toast.LENGTH_SHORT).show()
                                }
                            }
                            return true
                        }

                        // URLs that AtlasContent.savedLocation rejects leave the saved location
                        // unchanged.
                        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                            url?.let(AtlasContent::savedLocation)?.let { currentLocation = it }
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            pageWorking = false
                        }

                        // Only main-frame failures replace the page; errors for images, scripts or
                        // other subresources leave it up.
                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError,
                        ) {
                            if (request.isForMainFrame) unavailable = true
                        }

                        // Returning true tells WebView the app handles the crash, so the app
                        // process is not killed. Setting unavailable removes the AndroidView, and
                        // onRelease then destroys the dead WebView, which must not be used again.
                        override fun onRenderProcessGone(
                            view: WebView,
                            detail: RenderProcessGoneDetail,
                        ): Boolean {
                            unavailable = true
                            return true
                        }
                    }
                    // Uses the location from the first composition, since the factory does not run
                    // again.
                    view.loadUrl(initialLocation)
                }
                } catch (_: RuntimeException) {
                    // WebView could not be created; show the failure screen instead.
                    unavailable = true
                    View(context)
                }
            },
            onRelease = { view ->
                if (view is WebView) {
                    // The view is stopped before it is destroyed, and the state is cleared so the
                    // back handler and the observer stop calling it.
                    view.stopLoading()
                    view.destroy()
                }
                webView = null
            },
        )
        // Drawn after the AndroidView inside the Box, so the bar sits on top of the page.
        if (pageWorking) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}

/**
 * Store key for the last atlas URL. The same key is read at startup and written by the debounce,
 * the pause handler and the dispose handler.
 */
private const val AtlasLocationKey = "atlas-web-location"

/**
 * Sent with every response, including blocked ones. The policy lets scripts, fonts, styles and
 * images load only from the page's own origin, and also allows inline styles and data: images. It
 * forbids network connections, frames, objects, forms, workers and media. nosniff keeps the
 * declared MIME types, and no-store stops caching.
 */
private fun atlasHeaders(): Map<String, String> = mapOf(
    "Content-Security-Policy" to
        "default-src 'none'; " +
            "script-src 'self'; " +
            "style-src 'self' 'unsafe-inline'; " +
            "img-src 'self' data:; " +
            "font-src 'self'; " +
            "connect-src 'none'; " +
            "frame-src 'none'; " +
            "object-src 'none'; " +
            "base-uri 'none'; " +
            "form-action 'none'; " +
            "worker-src 'none'; " +
            "media-src 'none'",
    "X-Content-Type-Options" to "nosniff",
    "Referrer-Policy" to "no-referrer",
    "Cache-Control" to "no-store",
)

/**
 * Gives an empty body with a 403 status by default; the asset path passes 404 for files that
 * cannot be opened.
 */
private fun blockedAtlasResponse(code: Int = 403, reason: String = "Forbidden"): WebResourceResponse =
    WebResourceResponse(
        "text/plain",
        "UTF-8",
        code,
        reason,
        atlasHeaders(),
        ByteArrayInputStream(ByteArray(0)),
    )

/** Opens a book the repository knows; any other slug shows a message instead of opening a book. */
internal fun openKnownBook(context: Context, repo: BookRepository, slug: String, open: (String) -> Unit) {
    // Compares the slug exactly against every book in repo.allBooks and passes it on unchanged
    // when it matches.
    if (repo.allBooks.any { it.slug == slug }) open(slug)
    else Toast.makeText(context, "Это произведение пока недоступно в приложении", Toast.LENGTH_LONG).show()
}
