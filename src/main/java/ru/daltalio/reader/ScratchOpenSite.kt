package ru.daltalio.reader
fun openSite(context: android.content.Context, path: String) {
    context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(SiteSession.baseUrl + path)))
}
