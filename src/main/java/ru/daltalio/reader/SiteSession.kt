/*
 * Talks to the site's mobile API over HttpURLConnection and keeps the account state in the private
 * "site-session" preferences. Each account method goes through call, which goes through request.
 * request sends and stores cookies. call turns any non-2xx status into OnlineReaderException and
 * unwraps the "data" object. signIn or keepDetails then save the returned profile or reader
 * details. profile, consentPending, readerDetails and pendingSocial only read preferences and
 * never touch the network. finishSocial needs beginSocial first, because it reads the flow that
 * beginSocial saved.
 */
package ru.daltalio.reader

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The account session with the site. The profile, the pending consents, the reader card details,
 * the pending browser sign-in and the session cookies are kept on the device, so a guest has no
 * profile and a signed-in reader keeps theirs offline.
 */
class SiteSession(context: Context) {
    /**
     * Using the application context means a SiteSession built from an activity does not hold on to
     * that activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("site-session", Context.MODE_PRIVATE)

    /**
     * The saved JSON is parsed again on every call. A saved profile without "email" makes
     * parseProfile throw, whereas readerDetails falls back instead.
     */
    fun profile(): SiteProfile? = prefs.getString("profile", null)?.let { parseProfile(JSONObject(it)) }

    fun consentPending(): Boolean = prefs.getBoolean("consent-pending", false)

    /**
     * Saved details that are missing or cannot be parsed come back as an empty ReaderDetails()
     * rather than an exception.
     */
    fun readerDetails(): ReaderDetails =
        prefs.getString("reader-details", null)?.let { runCatching { ReaderDetails.parse(JSONObject(it)) }.getOrNull() } ?: ReaderDetails()

    /**
     * The email is trimmed but the password is sent exactly as typed. On success, signIn saves the
     * profile and the consent flag.
     */
    fun login(email: String, password: String): SiteProfile =
        signIn(call("/api/mobile/auth/login", "POST", JSONObject().put("email", email.trim()).put("password", password)))

    fun register(email: String, password: String, name: String, accepted: Boolean, ageConfirmed: Boolean): SiteProfile =
        signIn(call("/api/mobile/auth/register", "POST", JSONObject().put("email", email.trim()).put("password", password)
            .put("name", name.trim()).put("accepted", accepted).put("ageConfirmed", ageConfirmed)))

    /**
     * Reloads the account using the saved cookies and replaces the stored profile. A non-2xx
     * answer throws and leaves the stored profile as it was.
     */
    fun refresh(): SiteProfile = signIn(call("/api/mobile/account"))

    fun acceptConsents() {
        call("/api/mobile/account/consents", "POST", JSONObject())
        // If the site refuses, call throws before this line, so the local flag stays set.
        prefs.edit().putBoolean("consent-pending", false).apply()
    }

    /** The local profile is cleared even when the site cannot be reached. */
    fun logout() {
        try {
            call("/api/mobile/auth/logout", "POST", JSONObject())
        } finally {
            // clear runs whether or not the request succeeded, and any exception from call still
            // propagates afterwards.
            clear()
        }
    }

    fun deleteAccount(password: String) {
        call("/api/mobile/account/delete", "POST", JSONObject().put("password", password))
        // Unlike logout, nothing local is removed if the site refuses. For example, a wrong
        // password makes call throw before clear runs.
        clear()
    }

    /** Starts a browser sign-in through [provider] and returns the address to open. */
    fun beginSocial(provider: String, link: Boolean): String {
        val data = call("/api/mobile/auth/social/start", "POST", JSONObject().put("provider", provider).put("link", link))
        // Saves only the flow id, the provider and the link flag. A response without "flow" throws
        // before anything is saved. A response without "url" throws on the next line, after the
        // pending flow is already stored.
        prefs.edit().putString("social", JSONObject().put("flow", data.getString("flow")).put("provider", provider).put("link", link).toString()).apply()
        return data.getString("url")
    }

    /**
     * Null when no browser sign-in is pending.
     */
    fun pendingSocial(): JSONObject? = prefs.getString("social", null)?.let { JSONObject(it) }

    fun cancelSocial() {
        prefs.edit().remove("social").apply()
    }

    /** Fails with status 409 while the browser sign-in has not been completed yet. */
    fun finishSocial(): SiteProfile {
        // optString gives an empty string rather than null for an absent key, so error() is
        // reached only when no entry is saved at all.
        val flow = pendingSocial()?.optString("flow") ?: error("Вход через браузер не начат")
        val profile = signIn(call("/api/mobile/auth/social/finish", "POST", JSONObject().put("flow", flow)))
        // The pending flow is removed only after signIn succeeds, so a 409 leaves it in place for
        // another try.
        cancelSocial()
        return profile
    }

    /**
     * Both reading and saving replace the cached copy with what the site returns, so the cache
     * holds the site's version rather than the submitted one.
     */
    fun refreshReaderDetails(): ReaderDetails = keepDetails(call("/api/mobile/account/reader-details"))

    fun saveReaderDetails(details: ReaderDetails): ReaderDetails =
        keepDetails(call("/api/mobile/account/reader-details", "POST", details.payload()))

    /**
     * One request to the site. A relative path is resolved against the site's address; the
     * session cookies are sent and the ones the site sets are kept. A body that is not a JSON
     * object reads as an empty object.
     */
    fun request(path: String, method: String = "GET", body: JSONObject? = null, requestId: String? = null): SiteResponse {
        // A path starting with "/" is appended to baseUrl; anything else is used as a full
        // address. For example, "/api/mobile/account" becomes baseUrl + "/api/mobile/account".
        val connection = URL(if (path.startsWith("/")) baseUrl + path else path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Both timeouts are in milliseconds: 15 s to connect and 30 s for each read.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            // Each stored value is a whole "name=value" pair, so joining them with "; " forms one
            // Cookie header. With no cookies saved, the header is left out.
            cookies().takeIf { it.isNotEmpty() }?.let { connection.setRequestProperty("Cookie", it.values.joinToString("; ")) }
            requestId?.let { connection.setRequestProperty("X-Request-Id", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // toByteArray encodes UTF-8 by default, which matches the declared charset.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = connection.responseCode
            // Statuses of 400 and above are read from errorStream. When that stream is null, the
            // text is empty.
            val text = (if (status >= 400) connection.errorStream else connection.inputStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Header names are matched without regard to case, and every value of every matching
            // header is kept.
            val received = connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten()
            // Cookies are stored before the status is checked, so an error response can still set
            // or clear them.
            keepCookies(received)
            return SiteResponse(status, runCatching { JSONObject(text) }.getOrElse { JSONObject() }, received)
        } finally {
            connection.disconnect()
        }
    }

    private fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val response = request(path, method, body)
        if (response.status !in 200..299) {
            // The status tells a browser sign-in that is still pending (409) from a failure.
            throw OnlineReaderException(response.status,
                response.body.optString("message").ifBlank { "Сайт не ответил (${response.status}). Проверьте сеть и повторите" })
        }
        // A 2xx answer without a "data" object gives an empty object, so callers that read
        // required keys from it throw JSONException.
        return response.body.optJSONObject("data") ?: JSONObject()
    }

    private fun signIn(data: JSONObject): SiteProfile {
        // "profile" is required. The raw profile object is saved so that profile() can parse it
        // again later.
        val json = data.getJSONObject("profile")
        val profile = parseProfile(json)
        // An absent consentPending reads as false, so each sign-in sets the flag to exactly what
        // the site reports.
        prefs.edit().putString("profile", json.toString()).putBoolean("consent-pending", data.optBoolean("consentPending")).apply()
        return profile
    }

    private fun keepDetails(data: JSONObject): ReaderDetails {
        val details = ReaderDetails.parse(data.getJSONObject("details"))
        prefs.edit().putString("reader-details", details.payload().toString()).apply()
        return details
    }

    private fun parseProfile(json: JSONObject): SiteProfile {
        // A missing "providers" gives an empty list, "passwordAvailable" defaults to true, and
        // "name" and "accountId" default to empty strings. A missing "email" throws.
        val providers = json.optJSONArray("providers") ?: JSONArray()
        return SiteProfile(
            email = json.getString("email"),
            name = json.optString("name"),
            passwordAvailable = json.optBoolean("passwordAvailable", true),
            providers = List(providers.length()) { providers.getString(it) },
            accountId = json.optString("accountId"),
        )
    }

    private fun cookies(): Map<String, String> {
        // All cookies are saved as one JSON object that maps each name to its "name=value" pair.
        val saved = JSONObject(prefs.getString("cookies", "{}")!!)
        return saved.keys().asSequence().associateWith { saved.getString(it) }
    }

    private fun keepCookies(received: List<String>) {
        if (received.isEmpty()) return
        val saved = cookies().toMutableMap()
        for (header in received) {
            // Only the text before the first ';' is the cookie itself. For example, "sid=abc;
            // Path=/; HttpOnly" gives the pair "sid=abc" and the name "sid".
            val pair = header.substringBefore(';')
            val name = pair.substringBefore('=').trim()
            if (name.isEmpty()) continue
            val expired = header.split(';').any { it.trim().equals("Max-Age=0", true) }
            // A "Max-Age=0" attribute in any letter case, or an empty value such as "sid=",
            // removes the cookie. When the same name appears again, the later header wins.
            if (expired || pair.substringAfter('=', "").isEmpty()) saved.remove(name) else saved[name] = pair.trim()
        }
        // The whole map is written once, after every header has been applied.
        prefs.edit().putString("cookies", JSONObject(saved).toString()).apply()
    }

    private fun clear() {
        // Removes every key this class writes, so later requests go out without cookies.
        prefs.edit().remove("profile").remove("consent-pending").remove("reader-details").remove("social").remove("cookies").apply()
    }

    /**
     * baseUrl is a getter, so the property is read on every request and a change after
     * construction still takes effect.
     */
    companion object {
        /** The site's address: the system property daltalio.site points every server call elsewhere. */
        val baseUrl: String get() = System.getProperty("daltalio.site") ?: "https://books.example"
    }
}
