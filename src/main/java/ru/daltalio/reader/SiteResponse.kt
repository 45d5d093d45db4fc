/*
 * Bundles a numeric status, a parsed JSON body and the cookie strings into one value.
 */
package ru.daltalio.reader

import org.json.JSONObject

data class SiteResponse(val status: Int, val body: JSONObject, val cookies: List<String>)
