/*
 * Stand-in for the game's vendor backend: the combo API (ComboClient), the store API (StoreClient), the gamer
 * short-link API (GamerManager), the Privetec account API (AccountClient, HttpProxy, RequestUrl), the Sentry ingest
 * endpoint named by the DSN it hands out, and the web pages the SDK opens (announcements, complaint, gift code,
 * captcha, account pages, the game's agreement pages, the WeChat H5 payment page). It is not that server: it keeps
 * only the state a later call reads, listens on 127.0.0.1 at a port chosen at start, and billing answers unpaid
 * (only a test may call setPaid).
 *
 * Settings: backend-settings.json beside this file, read by path (see defaultSettingsFile); "{base}" in a value
 * becomes this server's base URL and "{sentry_dsn}" its Sentry DSN.
 *
 * Paths:
 *   /v1/client/...                 combo and store API (Basic auth gameId:publishableKey)
 *   /v1/server/create-order        the game server's order call (Basic auth gameId:secretKey) -> order_token
 *   /gamer/v1/link/{l}, /gamer/v1/goto/{l}   short links (parameter game_gamer_api_endpoint = base + "/gamer")
 *   /account/{name}                account API (parameter privetec_account_api_endpoint = base + "/account")
 *   /account-web/api/login-with-token        account web page
 *   /pages/{name}                  pages
 *   /api/{project}/envelope/       Sentry envelopes (printed)
 */
package com.privetec.stub.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream

class StubBackend(private val settingsFile: File = defaultSettingsFile()) {

    private class ApiError(val status: Int, val error: String, override val message: String) : Exception(message)

    private class Account(val userId: String, val mobile: String, var password: String?) {
        var status = "normal"
        var realName: String? = null
        val tokens = mutableSetOf<String>()
        val pendingTokens = mutableSetOf<String>()
        val trustedDevices = mutableSetOf<String>()
    }

    private class ComboUser(val comboId: String, var externalName: String) {
        val identities = mutableMapOf<String, String>()
    }

    private class Order(val orderId: String, val token: String, val product: JsonObject, val quantity: Int) {
        var paid = false
    }

    private class DeviceGrant(val account: Account, val deviceId: String, val token: String) {
        var code: String? = null
    }

    private class AdTicket(val ticket: String, val user: ComboUser, val placementId: String, val expiresAt: Long)

    private class Impression(val id: String, val ticket: AdTicket) {
        var verified = false
    }

    private class Ticket(val user: ComboUser, val serverId: String, val roleId: String, val roleName: String?)

    private val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val lock = Any()
    private var server: HttpServer? = null

    lateinit var baseUrl: String
        private set
    private lateinit var settings: JsonObject
    private lateinit var game: JsonObject

    // account API state
    private val accounts = mutableMapOf<String, Account>()
    private val otpCodes = mutableMapOf<String, String>()
    private val captchas = mutableMapOf<String, String>()
    private val usedNvsTokens = mutableSetOf<String>()
    private val deviceGrants = mutableMapOf<String, DeviceGrant>()

    // combo API state
    private val users = mutableMapOf<String, ComboUser>()
    private val identityTokens = mutableMapOf<String, ComboUser>()
    private val guestSecrets = mutableMapOf<String, String>()
    private val orders = mutableMapOf<String, Order>()
    private val adTickets = mutableMapOf<String, AdTicket>()
    private val impressions = mutableMapOf<String, Impression>()
    private val complainTickets = mutableMapOf<String, Ticket>()
    private val giftCodeTickets = mutableMapOf<String, Ticket>()
    private val redeemedGiftCodes = mutableSetOf<String>()
    private var paidAll = false

    /** The last login code "sent" by SMS, for a session that cannot read the printout. */
    @Volatile var lastSmsCode: String? = null
        private set

    /** The last captcha made while captcha_required is on, and its answer, for a session that cannot read the page. */
    @Volatile var lastCaptchaId: String? = null
        private set
    @Volatile var lastCaptcha: String? = null
        private set

    /** The order of the last payment request, for a session that cannot read the pay page. */
    @Volatile var lastPaymentOrderId: String? = null
        private set

    val gameId: String get() = game.get("game_id").asString
    val publishableKey: String get() = game.get("publishable_key").asString
    val sentryDsn: String get() = baseUrl.replace("://", "://stand-in@") + "/1"

    fun start(): StubBackend {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        baseUrl = "http://127.0.0.1:${http.address.port}"
        settings = JsonParser.parseString(settingsFile.readText()).asJsonObject
        game = settings.getAsJsonObject("game")
        settings.getAsJsonArray("accounts")?.forEach {
            val a = it.asJsonObject
            newAccount(a.get("mobile").asString).password = a.get("password")?.asString
        }
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        http.start()
        server = http
        println("StubBackend: listening at $baseUrl (game ${gameId}, settings ${settingsFile.path})")
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Marks one order (by order id or order token), or with null every order, as paid. Only tests call this. */
    fun setPaid(order: String? = null) = synchronized(lock) {
        if (order == null) {
            paidAll = true
        } else {
            orders.values.filter { it.orderId == order || it.token == order }.forEach { it.paid = true }
        }
    }

    /** What the game's server does before Combo.purchase: makes an order token for one of the settings' products. */
    fun createOrderToken(productId: String, quantity: Int = 1): String = synchronized(lock) {
        val product = settings.getAsJsonArray("products").map { it.asJsonObject }
            .firstOrNull { it.get("product_id").asString == productId }
            ?: throw ApiError(404, "product_not_found", "no product $productId")
        val order = Order("order_" + randomId(), "ot_" + randomId(), product, quantity)
        orders[order.token] = order
        order.token
    }

    // ---------------------------------------------------------------- dispatch

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val traceId = UUID.randomUUID().toString()
        exchange.responseHeaders.add("x-trace-id", traceId)
        try {
            val body = readBody(exchange)
            val query = parseQuery(exchange.requestURI.rawQuery)
            synchronized(lock) {
                when {
                    path.startsWith("/v1/client/") -> json(exchange, 200, client(exchange, path.removePrefix("/v1/client/"), query, body))
                    path == "/v1/server/create-order" -> json(exchange, 200, createOrder(exchange, body))
                    path.startsWith("/gamer/v1/") -> json(exchange, 200, gamer(exchange, path.removePrefix("/gamer/v1/"), query))
                    path.startsWith("/account/") -> json(exchange, 200, account(exchange, path.substringAfterLast('/'), body))
                    path == "/account-web/api/login-with-token" -> html(exchange, accountWebPage(query))
                    path.startsWith("/pages/") -> page(exchange, path.removePrefix("/pages/"), query, body)
                    path.matches(Regex("/api/[^/]+/(envelope|store)/?")) -> json(exchange, 200, sentry(exchange, body))
                    else -> throw ApiError(404, "not_found", "no such path: $path")
                }
            }
        } catch (e: ApiError) {
            println("StubBackend: ${exchange.requestMethod} $path -> ${e.status} ${e.error} (trace $traceId)")
            json(exchange, e.status, JsonObject().apply { addProperty("error", e.error); addProperty("message", e.message) })
        } catch (e: Exception) {
            e.printStackTrace()
            json(exchange, 500, JsonObject().apply { addProperty("error", "internal_error"); addProperty("message", e.toString()) })
        }
    }

    // ---------------------------------------------------------------- combo and store API

    private fun client(exchange: HttpExchange, name: String, query: Map<String, String>, body: JsonObject): JsonObject {
        checkGameKey(exchange, publishableKey)
        val result = JsonObject()
        when (name) {
            "parameters" -> {
                checkGameId(query["game_id"])
                return resolve(settings.getAsJsonObject("parameters")).asJsonObject
            }
            "download" -> {
                checkGameId(query["game_id"])
                result.addProperty("download_url", resolve(settings.get("download_url")).asString)
            }
            "check-announcements" -> {
                val lastTime = query["last_time"]?.toLongOrNull() ?: 0
                val level = query["level"]?.toIntOrNull() ?: Int.MAX_VALUE
                val available = settings.getAsJsonArray("announcements").map { it.asJsonObject }.any {
                    it.get("time").asLong > lastTime && (it.get("level")?.asInt ?: 0) <= level
                }
                result.addProperty("new_announcements_available", available)
            }
            "sign-in" -> return signIn(body)
            "identity-exists" -> {
                result.addProperty("exists", users.containsKey(identityKey(query["idp"] ?: "", query["external_id"] ?: "")))
            }
            "link-identity" -> {
                val user = userForToken(body.str("identity_token"))
                val idp = body.str("idp")
                val externalId = externalIdOf(idp, body.obj("credential"))
                if (user.identities.containsKey(idp)) throw ApiError(409, "current_user_already_linked", "this user already has a $idp identity")
                if (users.containsKey(identityKey(idp, externalId))) throw ApiError(409, "linked_user_already_exists", "this $idp identity belongs to another user")
                user.identities[idp] = externalId
                users[identityKey(idp, externalId)] = user
                result.addProperty("combo_id", user.comboId)
            }
            "confirm-order" -> {
                val order = orderForToken(body.str("order_token"))
                result.add("order", orderJson(order))
                result.addProperty("store", body.str("store"))
                result.add("purchase_options", JsonObject().apply { add("payment_method", settings.getAsJsonArray("payment_methods")) })
            }
            "request-payment" -> {
                val order = orderForToken(body.str("order_token"))
                val method = body.str("payment_method")
                if (settings.getAsJsonArray("payment_methods").none { it.asString == method }) {
                    throw ApiError(400, "payment_method_unavailable", "payment method $method is not offered")
                }
                val args = JsonObject()
                // An order string for the Alipay app SDK carries app_id, method, charset,
                // timestamp, version, sign_type, a biz_content holding out_trade_no, total_amount
                // and subject, and a sign made with the merchant's key, and the Alipay app refuses
                // one without a valid sign. This one has only app_id, out_trade_no, total_amount
                // (cents over 100, so 600 gives 6.00) and subject, with no sign.
                when (method) {
                    "weixin_h5" -> {
                        args.addProperty("h5_url", "$baseUrl/pages/weixin-h5-pay?order_id=${order.orderId}")
                        args.addProperty("referer", baseUrl)
                    }
                    "alipay_app", "alipay_app_v2" -> args.addProperty(
                        "order_info",
                        "app_id=stand-in&out_trade_no=${order.orderId}&total_amount=${String.format(java.util.Locale.ROOT, "%.2f", amountOf(order) / 100.0)}&subject=${encode(order.product.get("product_name").asString)}"
                    )
                }
                println("StubBackend: payment requested for ${order.orderId} with $method (unpaid)")
                lastPaymentOrderId = order.orderId
                result.addProperty("order_id", order.orderId)
                result.add("payment_args", args)
            }
            "query-payment" -> {
                val order = orderForToken(body.str("order_token"))
                val paid = order.paid || paidAll
                result.addProperty("order_id", order.orderId)
                result.addProperty("status", if (paid) "paid" else "pending")
                result.addProperty("paid", paid)
            }
            "request-rewarded-ad" -> {
                val user = userForToken(body.str("identity_token"))
                val placementId = body.str("placement_id")
                val ticket = AdTicket("adt_" + randomId(), user, placementId, Instant.now().epochSecond + 3600)
                adTickets[ticket.ticket] = ticket
                if (body.bool("show_instantly")) {
                    val impression = Impression("imp_" + randomId(), ticket)
                    impressions[impression.id] = impression
                    result.addProperty("impression_id", impression.id)
                }
                result.addProperty("external_placement_id", "ext_$placementId")
                result.addProperty("expires_at", ticket.expiresAt)
                result.addProperty("ad_ticket", ticket.ticket)
            }
            "request-ad-impression" -> {
                val ticket = adTickets[body.str("ad_ticket")]
                if (ticket == null || ticket.expiresAt < Instant.now().epochSecond) {
                    throw ApiError(400, "ad_ticket_invalid", "unknown or expired ad ticket")
                }
                val impression = Impression("imp_" + randomId(), ticket)
                impressions[impression.id] = impression
                result.addProperty("impression_id", impression.id)
            }
            "verify-ad-impression" -> {
                val impression = impressions[body.str("impression_id")]
                    ?: throw ApiError(404, "ad_impression_not_found", "unknown impression")
                if (impression.ticket.ticket != body.str("ad_ticket")) throw ApiError(400, "ad_ticket_invalid", "ticket does not match the impression")
                if (impression.verified) throw ApiError(409, "ad_impression_already_verified", "the reward was already given")
                impression.verified = true
                val reward = settings.get("ad_reward").asString
                println("StubBackend: ad reward '$reward' for ${impression.ticket.user.comboId} (${impression.id})")
                result.addProperty("impression_id", impression.id)
                result.addProperty("reward", reward)
            }
            "create-complain-ticket" -> {
                val user = userForToken(body.str("identity_token"))
                val ticket = "ct_" + randomId()
                complainTickets[ticket] = Ticket(user, body.optStr("server_id") ?: "", body.optStr("role_id") ?: "", body.optStr("role_name"))
                result.addProperty("ticket_url", ticket)
            }
            "create-gift-code-ticket" -> {
                val user = userForToken(body.str("identity_token"))
                val ticket = "gt_" + randomId()
                giftCodeTickets[ticket] = Ticket(user, body.str("server_id"), body.str("role_id"), body.optStr("role_name"))
                result.addProperty("ticket", ticket)
            }
            "redeem-gift-code" -> {
                val user = userForToken(body.str("identity_token"))
                return redeem(user, body.str("gift_code"), body.str("server_id"), body.str("role_id"))
            }
            else -> throw ApiError(404, "not_found", "no such client call: $name")
        }
        return result
    }

    private fun signIn(body: JsonObject): JsonObject {
        val idp = body.str("idp")
        val credential = body.obj("credential")
        var signUp = false
        val user: ComboUser
        when (idp) {
            "privetec" -> {
                val account = accountForToken(credential.str("user_id"), credential.str("token"), ApiError(401, "invalid_credential", "the account token is not valid"))
                user = users.getOrPut(identityKey(idp, account.userId)) { signUp = true; newUser(idp, account.userId, maskMobile(account.mobile)) }
            }
            "guest" -> {
                val guestId = credential.str("guest_id")
                val secret = credential.str("guest_secret")
                if (guestId.isEmpty() || secret.isEmpty()) throw ApiError(400, "invalid_credential", "guest_id and guest_secret are required")
                val known = guestSecrets.getOrPut(guestId) { secret }
                if (known != secret) throw ApiError(401, "invalid_credential", "the guest secret does not match")
                user = users.getOrPut(identityKey(idp, guestId)) { signUp = true; newUser(idp, guestId, "Guest") }
            }
            "taptap" -> {
                val externalId = externalIdOf(idp, credential)
                user = users[identityKey(idp, externalId)]
                    ?: throw ApiError(403, "idp_must_link_privetec", "this TapTap identity must be linked to a Privetec account first")
            }
            else -> {
                val externalId = externalIdOf(idp, credential)
                user = users.getOrPut(identityKey(idp, externalId)) { signUp = true; newUser(idp, externalId, "$idp user") }
            }
        }
        val token = "it_" + randomId()
        identityTokens[token] = user
        body.optStr("device_token")?.let { println("StubBackend: push device token $it for ${user.comboId}") }
        return JsonObject().apply {
            addProperty("combo_id", user.comboId)
            addProperty("idp", idp)
            addProperty("external_id", user.identities[idp])
            addProperty("external_name", user.externalName)
            addProperty("identity_token", token)
            addProperty("expires_at", Instant.now().plusSeconds(7 * 24 * 3600).toString())
            addProperty("real_name_required", false)
            addProperty("real_name_ticket", "")
            game.get("fangchenmi_ttl")?.asInt?.takeIf { it > 0 }?.let { addProperty("fangchenmi_ttl", it) }
            addProperty("is_sign_up", signUp)
            addProperty("is_new_user", signUp)
            add("upush_aliases", JsonObject())
            add("upush_tags", JsonArray())
        }
    }

    private fun newUser(idp: String, externalId: String, name: String): ComboUser {
        val user = ComboUser("combo_" + randomId().take(12), name)
        user.identities[idp] = externalId
        return user
    }

    /** The external id a credential stands for; for TapTap it is the credential's kid. */
    private fun externalIdOf(idp: String, credential: JsonObject): String {
        val id = if (idp == "taptap") credential.optStr("kid")
        else credential.entrySet().firstOrNull { it.value.isJsonPrimitive && it.value.asString.isNotEmpty() }?.value?.asString
        if (id.isNullOrEmpty()) throw ApiError(400, "invalid_credential", "the $idp credential is empty")
        return id
    }

    /** Finds the code as the settings spell it, whatever the case it was typed in. */
    private fun redeem(user: ComboUser, typed: String, serverId: String, roleId: String): JsonObject {
        val (code, value) = settings.getAsJsonObject("gift_codes").entrySet().firstOrNull { it.key.equals(typed, ignoreCase = true) }
            ?: throw ApiError(404, "gift_code_not_found", "unknown gift code")
        val gift = value.asString
        if (!redeemedGiftCodes.add(code)) throw ApiError(409, "gift_code_already_redeemed", "this gift code was already redeemed")
        println("StubBackend: gift code $code ($gift) redeemed by ${user.comboId}, server $serverId role $roleId")
        return JsonObject().apply { addProperty("gift_code", code); addProperty("gift", gift) }
    }

    private fun createOrder(exchange: HttpExchange, body: JsonObject): JsonObject {
        checkGameKey(exchange, game.get("secret_key").asString)
        val quantity = body.optStr("quantity")?.toDoubleOrNull()?.toInt() ?: 1
        return JsonObject().apply { addProperty("order_token", createOrderToken(body.str("product_id"), quantity)) }
    }

    private fun orderForToken(token: String): Order =
        orders[token] ?: throw ApiError(404, "order_not_found", "unknown order token")

    private fun amountOf(order: Order) = order.product.get("amount").asInt * order.quantity

    private fun orderJson(order: Order) = JsonObject().apply {
        addProperty("amount", amountOf(order))
        addProperty("currency", order.product.get("currency").asString)
        addProperty("order_id", order.orderId)
        addProperty("product_id", order.product.get("product_id").asString)
        addProperty("product_name", order.product.get("product_name").asString)
        addProperty("quantity", order.quantity)
        addProperty("status", if (order.paid || paidAll) "paid" else "created")
    }

    private fun userForToken(token: String): ComboUser =
        identityTokens[token] ?: throw ApiError(401, "invalid_identity_token", "the identity token is not valid")

    private fun identityKey(idp: String, externalId: String) = "$idp:$externalId"

    // ---------------------------------------------------------------- gamer short links

    private fun gamer(exchange: HttpExchange, rest: String, query: Map<String, String>): JsonObject {
        checkGameKey(exchange, publishableKey)
        val link = rest.substringAfter('/')
        val config = settings.getAsJsonObject("short_links").getAsJsonObject(link)
            ?: throw ApiError(404, "short_link_not_found", "unknown short link $link")
        return when (rest.substringBefore('/')) {
            "link" -> config.deepCopy().apply { addProperty("game_id", gameId) }
            "goto" -> {
                val user = userForToken(query["id_token"] ?: "")
                val missing = config.getAsJsonArray("required_game_data").map { it.asString }.filter { query["game.$it"].isNullOrBlank() }
                if (missing.isNotEmpty()) throw ApiError(400, "invalid_game_data", "missing game data: ${missing.joinToString()}")
                val gameData = query.filterKeys { it.startsWith("game.") }.entries.joinToString("") { "&${it.key}=${encode(it.value)}" }
                JsonObject().apply {
                    addProperty("web_url", "$baseUrl/pages/event?link=$link&combo_id=${user.comboId}$gameData&lang=${encode(query["lang"] ?: "")}")
                }
            }
            else -> throw ApiError(404, "not_found", "no such gamer call: $rest")
        }
    }

    // ---------------------------------------------------------------- account API

    private fun account(exchange: HttpExchange, name: String, body: JsonObject): JsonObject {
        val headerGameId = URLDecoder.decode(exchange.requestHeaders.getFirst("x-game-id") ?: "", "UTF-8")
        if (headerGameId != gameId) throw ApiError(404, "game_not_found", "unknown game '$headerGameId'")
        val deviceId = exchange.requestHeaders.getFirst("x-device-id") ?: ""
        return when (name) {
            "create-captcha" -> {
                val captchaId = "cap_" + randomId()
                val required = game.get("captcha_required").asBoolean
                captchas[captchaId] = if (required) (100000 + random.nextInt(900000)).toString() else ""
                if (required) {
                    println("Captcha $captchaId: ${captchas[captchaId]}")
                    lastCaptchaId = captchaId
                    lastCaptcha = captchas[captchaId]
                }
                JsonObject().apply {
                    addProperty("captcha_id", captchaId)
                    if (required) {
                        addProperty("captcha_provider", "stand-in")
                        addProperty("captcha_config", "{}")
                    }
                }
            }
            "create-login-otp" -> {
                checkCaptcha(body)
                val mobile = body.str("mobile")
                if (mobile.isBlank()) throw ApiError(400, "invalid_mobile", "a mobile number is required")
                val code = sendSms(mobile)
                otpCodes[mobile] = code
                JsonObject().apply { addProperty("action", if (accountByMobile(mobile) == null) "register" else "login") }
            }
            "login-with-otp" -> {
                val mobile = body.str("mobile")
                if (otpCodes[mobile] == null || otpCodes[mobile] != body.str("otp")) throw ApiError(400, "invalid_otp", "the code is wrong")
                otpCodes.remove(mobile)
                val account = accountByMobile(mobile) ?: newAccount(mobile)
                account.trustedDevices.add(deviceId)
                loginResult(account, issueToken(account))
            }
            "verify-login-token" -> {
                val account = accountForToken(body.str("user_id"), body.str("token"), ApiError(401, "invalid_token", "the token is not valid"))
                loginResult(account, body.str("token"))
            }
            "login-with-password" -> {
                checkCaptcha(body)
                val username = body.str("username")
                val account = accounts.values.firstOrNull { it.mobile == username || it.mobile.filter(Char::isDigit).endsWith(username.filter(Char::isDigit)) && username.isNotBlank() }
                if (account?.password == null || account.password != body.str("password")) {
                    throw ApiError(401, "invalid_password", "wrong account or password")
                }
                if (deviceId in account.trustedDevices) {
                    loginResult(account, issueToken(account))
                } else {
                    val token = "at_" + randomId()
                    account.pendingTokens.add(token)
                    val ticket = "dg_" + randomId()
                    deviceGrants[ticket] = DeviceGrant(account, deviceId, token)
                    loginResult(account, token).apply {
                        addProperty("device_grant_required", true)
                        addProperty("device_grant_ticket", ticket)
                    }
                }
            }
            "create-device-grant-otp" -> {
                val grant = deviceGrants[body.str("ticket")] ?: throw ApiError(400, "invalid_ticket", "unknown device grant ticket")
                grant.code = sendSms(grant.account.mobile)
                JsonObject().apply { addProperty("mobile", maskMobile(grant.account.mobile)) }
            }
            "grant-device-with-otp" -> {
                val grant = deviceGrants[body.str("ticket")] ?: throw ApiError(400, "invalid_ticket", "unknown device grant ticket")
                if (grant.code == null || grant.code != body.str("otp")) throw ApiError(400, "invalid_otp", "the code is wrong")
                deviceGrants.remove(body.str("ticket"))
                grant.account.trustedDevices.add(grant.deviceId)
                grant.account.pendingTokens.remove(grant.token)
                grant.account.tokens.add(grant.token)
                loginResult(grant.account, grant.token)
            }
            "login-with-nvs" -> {
                // The carrier's one-time token, "<operator>:<number>:<nonce>", stands for the SIM's number.
                val token = body.obj("credential").str("token")
                // A carrier's one-click login token is opaque, and its number comes from asking
                // the carrier's server. Here the number is the middle of exactly three
                // colon-separated parts, so a token with two or four parts, or with an empty
                // middle, is refused as invalid_credential.
                val mobile = token.split(':').takeIf { it.size == 3 }?.get(1).orEmpty()
                if (mobile.isBlank()) throw ApiError(400, "invalid_credential", "the carrier token is not valid")
                if (!usedNvsTokens.add(token)) throw ApiError(400, "invalid_credential", "the carrier token was used")
                val account = accountByMobile(mobile) ?: newAccount(mobile)
                account.trustedDevices.add(deviceId)
                loginResult(account, issueToken(account))
            }
            "real-name", "set-real-name" -> {
                val account = accountForToken(body.str("user_id"), body.str("token"), ApiError(401, "invalid_token", "the token is not valid"))
                val realName = body.str("real_name")
                val card = body.str("identity_card")
                // Real-name verification confirms the name and number together against an identity
                // registry. Here only the shape of the number is checked: 17 digits, then a digit
                // or X. The closing check digit, which a resident identity number derives from the
                // other 17, is not computed, and any non-blank name is taken.
                if (realName.isBlank() || !card.matches(Regex("[0-9]{17}[0-9Xx]"))) {
                    throw ApiError(400, "invalid_real_name", "the name or identity card number is not valid")
                }
                account.realName = realName
                accountInfo(account, body.str("token"))
            }
            else -> throw ApiError(404, "not_found", "no such account call: $name")
        }
    }

    private fun checkCaptcha(body: JsonObject) {
        val captchaId = body.str("captcha_id")
        val answer = captchas[captchaId] ?: throw ApiError(400, "invalid_captcha", "unknown captcha")
        if (answer.isNotEmpty() && answer != body.str("captcha_result")) throw ApiError(400, "invalid_captcha", "the captcha was not solved")
        captchas.remove(captchaId)
    }

    private fun sendSms(mobile: String): String {
        val code = (100000 + random.nextInt(900000)).toString()
        // No text message is sent. The six-digit code (100000 to 999999) is only printed and kept
        // in lastSmsCode, which each call overwrites, whether it comes from create-login-otp or
        // create-device-grant-otp.
        println("SMS to $mobile: $code")
        lastSmsCode = code
        return code
    }

    private fun newAccount(mobile: String): Account {
        val account = Account("u_" + randomId().take(12), mobile, null)
        accounts[account.userId] = account
        return account
    }

    private fun accountByMobile(mobile: String) = accounts.values.firstOrNull { it.mobile == mobile }

    private fun issueToken(account: Account): String {
        val token = "at_" + randomId()
        account.tokens.add(token)
        return token
    }

    private fun accountForToken(userId: String, token: String, error: ApiError): Account {
        val account = accounts[userId]
        if (account == null || token !in account.tokens) throw error
        return account
    }

    private fun accountInfo(account: Account, token: String) = JsonObject().apply {
        addProperty("user_id", account.userId)
        addProperty("token", token)
        addProperty("status", account.status)
        addProperty("mobile", account.mobile)
    }

    private fun loginResult(account: Account, token: String) = JsonObject().apply {
        add("user", accountInfo(account, token))
        addProperty("real_name_required", game.get("real_name_required").asBoolean && account.realName == null)
        addProperty("device_grant_required", false)
    }

    private fun maskMobile(mobile: String) =
        if (mobile.length > 7) mobile.take(mobile.length - 8) + "****" + mobile.takeLast(4) else mobile

    // ---------------------------------------------------------------- Sentry

    private fun sentry(exchange: HttpExchange, body: JsonObject): JsonObject {
        // Sentry's ingest endpoint stores an event only when the request carries the project's
        // public key from the DSN. Here any project id is accepted with any key or none, and the
        // raw body is only printed, each line cut to 2000 characters. The answer's id is the
        // envelope header's event_id, else the body's, else empty.
        val text = lastRawBody.get() ?: ""
        println("StubBackend: Sentry ${exchange.requestURI.path} (${text.length} chars):")
        text.lineSequence().forEach { println("  sentry| ${it.take(2000)}") }
        val header = text.lineSequence().firstOrNull()?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
        return JsonObject().apply { addProperty("id", header?.optStr("event_id") ?: body.optStr("event_id") ?: "") }
    }

    // ---------------------------------------------------------------- pages

    private fun page(exchange: HttpExchange, name: String, query: Map<String, String>, body: JsonObject) {
        when (name) {
            "captcha" -> {
                // A real captcha keeps its answer from the client. This page writes the stored
                // answer into its own button, so one press always passes checkCaptcha. While
                // captcha_required is off, the stored answer is empty, and checkCaptcha then
                // accepts any result.
                val answer = captchas[query["captcha_id"]] ?: ""
                html(exchange, page("Captcha", """
                    <p>Press the button to prove you are not a robot.</p>
                    <button onclick='send({cmd: "captcha_result", args: {captcha_id: ${js(query["captcha_id"] ?: "")}, captcha_result: ${js(answer)}}})'>I am not a robot</button>
                    <button onclick='send({cmd: "close"})'>Cancel</button>"""))
            }
            "announcements" -> html(exchange, page("Announcements", settings.getAsJsonArray("announcements").joinToString("") {
                val a = it.asJsonObject
                "<h2>${esc(a.get("title").asString)}</h2><p>${esc(a.get("content").asString)}</p>"
            } + """<button onclick='send({cmd: "open_short_link", args: {short_link: "event", game_data: {role_id: "1"}}})'>Open the event</button>
                   <button onclick='send({cmd: "close"})'>Close</button>"""))
            "complain" -> html(exchange, page("Report a player", """
                <p>Report ${esc(query["target_name"] ?: "")} (${esc(query["target_type"] ?: "")} ${esc(query["target_id"] ?: "")})</p>
                <textarea id="reason"></textarea>
                <button onclick='post("complain-submit", {ticket: ${js(query["ticket"] ?: "")}, reason: document.getElementById("reason").value})'>Send</button>
                <button onclick='send({cmd: "close"})'>Close</button>"""))
            "complain-submit" -> {
                val ticket = complainTickets.remove(body.str("ticket")) ?: throw ApiError(400, "invalid_ticket", "unknown complaint ticket")
                println("StubBackend: complaint from ${ticket.user.comboId} (role ${ticket.roleId}): ${body.str("reason")}")
                json(exchange, 200, JsonObject().apply { addProperty("result", "The report was sent.") })
            }
            "gift-code" -> html(exchange, page("Gift code", """
                <input id="code" placeholder="Gift code">
                <button onclick='post("gift-code-redeem", {ticket: ${js(query["ticket"] ?: "")}, gift_code: document.getElementById("code").value})'>Redeem</button>
                <button onclick='send({cmd: "close"})'>Close</button>"""))
            "gift-code-redeem" -> {
                val ticket = giftCodeTickets[body.str("ticket")] ?: throw ApiError(400, "invalid_ticket", "unknown gift code ticket")
                val result = redeem(ticket.user, body.str("gift_code"), ticket.serverId, ticket.roleId)
                json(exchange, 200, JsonObject().apply { addProperty("result", "Redeemed: ${result.get("gift").asString}") })
            }
            "weixin-h5-pay" -> html(exchange, page("WeChat Pay", """
                <p>WeChat Pay stand-in for order ${esc(query["order_id"] ?: "")}. No money moves here; the order stays unpaid.</p>
                <a href="weixin://wap/pay?order_id=${esc(query["order_id"] ?: "")}">Open WeChat</a>
                <button onclick='window.kingSoftInterface && window.kingSoftInterface.onPayFinish()'>I have paid</button>"""))
            "account-change-password" -> {
                val account = accountForToken(body.str("user_id"), body.str("token"), ApiError(401, "invalid_token", "the token is not valid"))
                val password = body.str("password")
                if (password.length < 6) throw ApiError(400, "invalid_password", "the password needs at least 6 characters")
                account.password = password
                json(exchange, 200, JsonObject().apply { addProperty("result", "The password was changed.") })
            }
            "account-delete" -> {
                val account = accountForToken(body.str("user_id"), body.str("token"), ApiError(401, "invalid_token", "the token is not valid"))
                account.status = "deleting"
                println("StubBackend: account ${account.userId} is now being deleted")
                json(exchange, 200, JsonObject().apply { addProperty("result", "The account will be deleted.") })
            }
            "event" -> html(exchange, page("Event", """
                <p>Event page for ${esc(query["combo_id"] ?: "")}, game data: ${esc(query.filterKeys { it.startsWith("game.") }.toString())}</p>
                <button onclick='send({cmd: "close"})'>Close</button>"""))
            else -> {
                val title = STATIC_PAGES[name] ?: throw ApiError(404, "not_found", "no such page: $name")
                html(exchange, page(title, """<p>${esc(title)} of ${esc(gameId)} (stand-in text).</p>
                    <button onclick='send({cmd: "close"})'>Close</button>"""))
            }
        }
    }

    private fun accountWebPage(query: Map<String, String>): String {
        val userId = query["user_id"] ?: ""
        val token = query["token"] ?: ""
        val account = accountForToken(userId, token, ApiError(401, "invalid_token", "the token is not valid"))
        val auth = "user_id: ${js(userId)}, token: ${js(token)}"
        val content = when (query["landing_page"]) {
            "change_password" -> """<input id="pw" type="password" placeholder="New password">
                <button onclick='post("account-change-password", {$auth, password: document.getElementById("pw").value})'>Change password</button>"""
            "delete_account" -> """<button onclick='post("account-delete", {$auth})'>Delete my account</button>"""
            else -> "<p>Mobile: ${esc(maskMobile(account.mobile))}, status: ${esc(account.status)}</p>"
        }
        return page("Account", content + """<button onclick='send({cmd: "close"})'>Close</button>""")
    }

    private fun page(title: String, content: String) = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>${esc(title)}</title></head>
<body><h1>${esc(title)}</h1>
$content
<p id="result"></p>
<script>
function send(message) {
  if (window.combo) { window.combo.postMessage(JSON.stringify(message)); } else { console.log(JSON.stringify(message)); }
}
window.handleComboCallback = function (text) { document.getElementById("result").textContent = text; };
function post(path, body) {
  fetch("$baseUrl/pages/" + path, {method: "POST", headers: {"Content-Type": "application/json"}, body: JSON.stringify(body)})
    .then(function (r) { return r.json(); })
    .then(function (j) { document.getElementById("result").textContent = j.result || j.message; });
}
</script></body></html>"""

    // ---------------------------------------------------------------- helpers

    private fun checkGameKey(exchange: HttpExchange, key: String) {
        val auth = exchange.requestHeaders.getFirst("Authorization") ?: ""
        if (!auth.startsWith("Basic ")) throw ApiError(401, "unauthorized", "Basic authorization is required")
        val pair = runCatching { String(Base64.getDecoder().decode(auth.removePrefix("Basic ").trim())) }.getOrDefault("")
        checkGameId(pair.substringBefore(':'))
        if (pair.substringAfter(':', "") != key) throw ApiError(401, "invalid_publishable_key", "the key is not valid for this game")
    }

    private fun checkGameId(id: String?) {
        if (id != gameId) throw ApiError(404, "game_not_found", "unknown game '$id'")
    }

    /** Replaces "{base}" and "{sentry_dsn}" in every string of a settings value. */
    private fun resolve(element: JsonElement): JsonElement = when {
        element.isJsonObject -> JsonObject().also { o -> element.asJsonObject.entrySet().forEach { o.add(it.key, resolve(it.value)) } }
        element.isJsonArray -> JsonArray().also { a -> element.asJsonArray.forEach { a.add(resolve(it)) } }
        element.isJsonPrimitive && element.asJsonPrimitive.isString ->
            JsonPrimitive(element.asString.replace("{sentry_dsn}", sentryDsn).replace("{base}", baseUrl))
        else -> element
    }

    private val lastRawBody = ThreadLocal<String?>()

    private fun readBody(exchange: HttpExchange): JsonObject {
        var bytes = exchange.requestBody.readBytes()
        if (exchange.requestHeaders.getFirst("Content-Encoding")?.contains("gzip") == true) {
            bytes = GZIPInputStream(ByteArrayInputStream(bytes)).readBytes()
        }
        val text = String(bytes, Charsets.UTF_8)
        lastRawBody.set(text)
        if (text.isBlank()) return JsonObject()
        return runCatching { JsonParser.parseString(text) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        } ?: emptyMap()

    private fun json(exchange: HttpExchange, status: Int, body: JsonElement) =
        respond(exchange, status, "application/json; charset=utf-8", gson.toJson(body))

    private fun html(exchange: HttpExchange, body: String) = respond(exchange, 200, "text/html; charset=utf-8", body)

    private fun respond(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun randomId(): String = UUID.randomUUID().toString().replace("-", "")

    private fun encode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    /** A JS string literal that may sit inside a single-quoted HTML attribute. */
    private fun js(s: String) = gson.toJson(s).replace("'", "\\u0027").replace("<", "\\u003c")

    /** A request value by its snake_case key, or its camelCase form; numbers and booleans as text. */
    private fun JsonObject.optStr(key: String): String? {
        val camel = key.split('_').mapIndexed { i, p -> if (i == 0) p else p.replaceFirstChar(Char::uppercaseChar) }.joinToString("")
        val value = get(key) ?: get(camel)
        return if (value == null || value is JsonNull || !value.isJsonPrimitive) null else value.asString
    }

    private fun JsonObject.str(key: String) = optStr(key) ?: ""

    private fun JsonObject.bool(key: String) = optStr(key)?.toBoolean() ?: false

    private fun JsonObject.obj(key: String): JsonObject = (get(key) as? JsonObject) ?: JsonObject()

    companion object {
        private val STATIC_PAGES = mapOf(
            "download" to "Download Demo Game",
            "account-support" to "Account support",
            "account-website" to "Account website",
            "forgot-password" to "Forgot password",
            "account-agreement" to "Account user agreement",
            "account-privacy" to "Account privacy policy",
            "user-agreement" to "User agreement",
            "privacy-policy" to "Privacy policy",
            "privacy-children" to "Children's privacy policy",
            "third-party" to "Third-party information sharing",
            "fangchenmi" to "Anti-addiction notice",
        )

        /**
         * The settings file beside this source: system property stub.backend.settings, else the path from the repo
         * root (start command) or from the sdk/ module folder (tests run there).
         */
        fun defaultSettingsFile(): File {
            System.getProperty("stub.backend.settings")?.let { return File(it) }
            val relative = "stubs/com/privetec/stub/backend/backend-settings.json"
            return listOf(File(relative), File("../$relative")).firstOrNull { it.isFile }
                ?: throw IllegalStateException("backend-settings.json not found from ${File(".").absolutePath}")
        }

        /** Runs the stand-in by itself until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = StubBackend(args.firstOrNull()?.let(::File) ?: defaultSettingsFile()).start()
            println("StubBackend: endpoint ${backend.baseUrl}, game id ${backend.gameId}, publishable key ${backend.publishableKey}")
            Thread.currentThread().join()
        }
    }
}
