/*
 * Keeps a bounded history of visited routes, saved as a JSON array under the "route-history"
 * setting. Push, clear and a popping back each rewrite that saved copy, so it outlasts the object;
 * back uses a fixed parent screen when the history is empty.
 */
package ru.daltalio.reader

import org.json.JSONArray
import org.json.JSONObject

class AppNavigation(private val store: ReadingStore) {
    /**
     * Restored on construction: any parse error or missing field gives an empty history, and only
     * the newest 16 entries are kept.
     */
    private val routes: MutableList<AppRoute> = runCatching {
        val saved = store.setting("route-history", "[]")
        JSONArray(saved).objects().map { item ->
            AppRoute(
                screen = item.getString("screen"),
                slug = item.getString("slug"),
                mode = item.optString("mode"),
                run = item.optString("run"),
            )
        }.takeLast(AppNavigationLimit).toMutableList()
    }.getOrElse { mutableListOf() }

    private fun save() {
        val value = JSONArray(routes.map { route ->
            JSONObject()
                .put("screen", route.screen)
                .put("slug", route.slug)
                .put("mode", route.mode)
                .put("run", route.run)
        }).toString()
        store.setting("route-history", value, save = true)
    }

    fun push(route: AppRoute) {
        // A route equal to the current top is not stored twice, but the history is still saved.
        if (routes.lastOrNull() != route) {
            routes += route
            // Drops the oldest entries, so a 17th push removes index 0.
            while (routes.size > AppNavigationLimit) routes.removeAt(0)
        }
        save()
    }

    fun clear() {
        routes.clear()
        save()
    }

    fun back(current: AppRoute): AppRoute {
        if (routes.isNotEmpty()) {
            return routes.removeAt(routes.lastIndex).also { save() }
        }
        // Without history, go to the screen's parent.
        val screen = when (current.screen) {
            "downloads", "shelf", "progress", "settings", "notebook", "notifications" -> "profile"
            "reader" -> "details"
            else -> "library"
        }
        return AppRoute(screen, current.slug)
    }

    private companion object {
        const val AppNavigationLimit = 16
    }
}
