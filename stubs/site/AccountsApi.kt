// Stand-in for the site's accounts (part of SiteServer): e-mail registration and sign-in, the
// session cookie, the profile, consents, the reader card, sign-out and deletion. Sign-in through
// VK ID or Yandex is a sign-in service that is not rebuilt: a plain page of this server completes
// the pending flow for a reader of that provider.
package ru.daltalio.site

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class Account(val id: String, var email: String, var name: String, var password: String?) {
    val providers = mutableSetOf<String>()
    var consentPending = false
    var details: JSONObject = JSONObject().put("fullName", "").put("gender", JSONObject.NULL).put("age", JSONObject.NULL)

    fun profile(): JSONObject = JSONObject().put("accountId", id).put("email", email).put("name", name)
        .put("providers", JSONArray(providers.sorted())).put("passwordAvailable", password != null)
}

class Accounts {
    val all = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, String>()
    val flows = ConcurrentHashMap<String, JSONObject>()

    fun byEmail(email: String) = all.values.firstOrNull { it.email.equals(email.trim(), true) }
    fun bySession(sid: String) = sessions[sid]?.let { all[it] }

    fun signIn(account: Account): Reply {
        val sid = newId()
        sessions[sid] = account.id
        return json(JSONObject().put("profile", account.profile()).put("consentPending", account.consentPending),
            cookies = listOf("sid=$sid; Path=/; HttpOnly"))
    }

    fun end(sid: String?) { sid?.let { sessions.remove(it) } }

    fun remove(account: Account) {
        all.remove(account.id)
        sessions.values.removeAll { it == account.id }
    }
}

private val signedOut = error(401, "unauthorized", "Войдите в аккаунт")

fun accountsApi(site: SiteServer) {
    val accounts = site.accounts
    site.route("POST", "/api/mobile/auth/register") { call ->
        val email = call.body.optString("email").trim()
        val password = call.body.optString("password")
        when {
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> error(422, "email", "Укажите адрес почты")
            password.length < 12 -> error(422, "password", "Пароль должен быть не короче 12 символов")
            !call.body.optBoolean("accepted") || !call.body.optBoolean("ageConfirmed") ->
                error(422, "consent", "Примите условия и подтвердите возраст")
            accounts.byEmail(email) != null -> error(409, "exists", "Этот адрес уже зарегистрирован")
            else -> {
                val account = Account(newId(), email, call.body.optString("name").trim(), password)
                accounts.all[account.id] = account
                accounts.signIn(account)
            }
        }
    }
    site.route("POST", "/api/mobile/auth/login") { call ->
        val account = accounts.byEmail(call.body.optString("email"))
        if (account?.password == null || account.password != call.body.optString("password")) {
            error(401, "credentials", "Неверная почта или пароль")
        } else accounts.signIn(account)
    }
    site.route("GET", "/api/mobile/account") { call ->
        call.account?.let { json(JSONObject().put("profile", it.profile()).put("consentPending", it.consentPending)) } ?: signedOut
    }
    site.route("POST", "/api/mobile/account/consents") { call ->
        call.account?.let { it.consentPending = false; json(JSONObject()) } ?: signedOut
    }
    site.route("POST", "/api/mobile/auth/logout") { call ->
        accounts.end(call.sessionId)
        json(JSONObject(), cookies = listOf("sid=; Path=/; Max-Age=0"))
    }
    site.route("POST", "/api/mobile/account/delete") { call ->
        val account = call.account ?: return@route signedOut
        if (account.password != null && account.password != call.body.optString("password")) {
            error(403, "password", "Неверный пароль")
        } else {
            accounts.remove(account)
            json(JSONObject(), cookies = listOf("sid=; Path=/; Max-Age=0"))
        }
    }
    site.route("GET", "/api/mobile/account/reader-details") { call ->
        call.account?.let { json(JSONObject().put("details", it.details)) } ?: signedOut
    }
    site.route("POST", "/api/mobile/account/reader-details") { call ->
        val account = call.account ?: return@route signedOut
        val age = call.body.opt("age")
        if (call.body.optString("fullName").length > 180 || (age is Number && age.toInt() !in 0..120)) {
            error(422, "details", "Проверьте данные читательского билета")
        } else {
            account.details = JSONObject().put("fullName", call.body.optString("fullName"))
                .put("gender", call.body.opt("gender") ?: JSONObject.NULL).put("age", age ?: JSONObject.NULL)
            json(JSONObject().put("details", account.details))
        }
    }
    site.route("POST", "/api/mobile/auth/social/start") { call ->
        val provider = call.body.optString("provider")
        if (provider !in setOf("vk", "yandex")) return@route error(422, "provider", "Этот способ входа не поддерживается")
        val link = call.body.optBoolean("link")
        if (link && call.account == null) return@route signedOut
        val flow = newId()
        accounts.flows[flow] = JSONObject().put("provider", provider).put("account", if (link) call.account!!.id else "")
        json(JSONObject().put("flow", flow).put("url", "${site.url}/auth/social/$provider?flow=$flow"))
    }
    // The provider's page: visiting it completes the flow, as a reader signing in there would.
    site.route("GET", "/auth/social/(vk|yandex)") { call ->
        val flow = call.query["flow"].orEmpty()
        val state = accounts.flows[flow]?.takeIf { it.getString("provider") == call.match.groupValues[1] }
            ?: return@route html("Вход не найден")
        state.put("done", true)
        html("Вход подтверждён. <a href=\"daltalio://auth/complete?flow=$flow\">Вернуться в приложение</a>")
    }
    site.route("POST", "/api/mobile/auth/social/finish") { call ->
        val flow = accounts.flows[call.body.optString("flow")] ?: return@route error(404, "flow", "Вход не найден, начните заново")
        if (!flow.optBoolean("done")) return@route error(409, "pending", "Вход в браузере ещё не завершён")
        accounts.flows.remove(call.body.optString("flow"))
        val provider = flow.getString("provider")
        val account = accounts.all[flow.getString("account")]
            ?: accounts.all.values.firstOrNull { provider in it.providers }
            ?: Account(newId(), "$provider-reader@$provider.example", "Читатель $provider", null).also {
                it.consentPending = true
                accounts.all[it.id] = it
            }
        account.providers += provider
        accounts.signIn(account)
    }
}
