// TEMPORARY stand-in for openSite of SettingsScreen.kt (the settings helper's file, not yet in the
// build), so that the account panel and the profile compile. Delete this file when
// SettingsScreen.kt comes into the build.
package ru.daltalio.reader

fun openSite(context: android.content.Context, path: String) {
    context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(SiteSession.baseUrl + path)))
}
