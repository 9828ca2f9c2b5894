// Stands in for the app's backend, which cannot be had: a small HTTP server (JDK com.sun.net.httpserver
// and Gson) that answers every AppApiCalls endpoint (form POST to /<method name>) from its own state,
// loaded fresh from stubs/data.json at each start and kept in memory. It serves the placeholder
// operator and banner images under /images/. What a real server would send by SMS goes to the log.
package stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.random.Random

// Field names are the JSON keys of data.json and of the replies.
private class User(
    var cus_id: String = "", var cus_name: String = "", var cus_mobile: String = "", var cus_email: String = "",
    var cus_pass: String = "", var cus_pin: String = "", var cus_type: String = "", var cus_city: String = "",
    var cus_state: String = "", var cus_pincode: String = "", var package_id: String = "", var upline: String = ""
)
private class Operator(val operatorname: String = "", val opcodenew: String = "", val operator_image: String = "")
private class Plan(val rs: String = "", val desc: String = "")
private class Banner(val bid: String = "", val image: String = "")
private class Seed(
    val users: List<User> = listOf(), val balances: Map<String, Double> = mapOf(),
    val operators: Map<String, List<Operator>> = mapOf(), val plans: Map<String, List<Plan>> = mapOf(),
    val banners: List<Banner> = listOf()
)

/** A wallet movement: amount is signed, balance is the wallet after it. */
private class Movement(val cusId: String, val amount: Double, val balance: Double, val note: String) {
    val time: LocalDateTime = LocalDateTime.now()
}
private class Recharge(
    val txnId: String, val cusId: String, val number: String, val amount: Double, val operator: String,
    val status: String, val statusdesc: String, val opbal: Double, val clbal: Double
) {
    val time: LocalDateTime = LocalDateTime.now()
    var disputeStatus = ""
    var disputeReason = ""
}
private class FundRequest(val cusId: String, val toId: String, val amount: Double, val bank: String, val reference: String) {
    val time: LocalDateTime = LocalDateTime.now()
}

private class Refused(message: String) : Exception(message)
private fun refuse(message: String): Nothing = throw Refused(message)

private class Req(val form: Map<String, String>, val host: String) {
    operator fun get(key: String) = form[key] ?: ""
}

class StubServer(port: Int = 8080, private val dataFile: File = File("stubs/data.json")) {
    private val wantedPort = port
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private lateinit var http: HttpServer

    private lateinit var seed: Seed
    private val users = mutableListOf<User>()
    private val wallets = mutableMapOf<String, Double>()
    private val ledger = mutableListOf<Movement>()
    private val recharges = mutableListOf<Recharge>()
    private val fundRequests = mutableListOf<FundRequest>()
    private val seenUpi = mutableSetOf<String>()
    private val pinOtps = mutableMapOf<String, String>()

    /** Every SMS sent, as "mobile: text", oldest first. */
    val smsSent: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** The bound port, after start. */
    val port: Int get() = http.address.port

    fun start(): StubServer {
        seed = gson.fromJson(dataFile.readText(), Seed::class.java)
        listOf(users, ledger, recharges, fundRequests).forEach { it.clear() }
        seenUpi.clear()
        pinOtps.clear()
        smsSent.clear()
        users += seed.users
        wallets.clear()
        wallets += seed.balances
        // No executor: requests are handled one at a time on the server's thread, so the state needs no locks.
        http = HttpServer.create(InetSocketAddress("127.0.0.1", wantedPort), 0)
        http.createContext("/") { handle(it) }
        http.start()
        log("listening on http://127.0.0.1:$port/")
        return this
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (path.startsWith("/images/")) sendImage(ex, File(path).name) else sendReply(ex, path.trim('/'))
        } finally {
            ex.close()
        }
    }

    private fun sendReply(ex: HttpExchange, endpoint: String) {
        val form = (listOfNotNull(ex.requestURI.rawQuery) + ex.requestBody.bufferedReader().readText())
            .flatMap { it.split("&") }.filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=", "")) }
        val reply = try {
            serve(endpoint, Req(form, ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"))
        } catch (e: Refused) {
            reply(false, e.message!!)
        } catch (e: Exception) {
            e.printStackTrace()
            reply(false, "Server error: $e")
        }
        val bytes = gson.toJson(reply).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun sendImage(ex: HttpExchange, name: String) {
        val file = File(dataFile.absoluteFile.parentFile, "images/$name")
        if (!file.isFile) return ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1)
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length())
        ex.responseBody.write(file.readBytes())
    }

    private fun serve(endpoint: String, r: Req): Map<String, Any> {
        val id = r["cus_id"].ifEmpty { r["userId"] }.ifEmpty { r["cusid"] }
        val mobile = r["cus_mobile"].ifEmpty { r["mobile"] }
        val me = if (id.isNotEmpty()) users.find { it.cus_id == id } else users.find { it.cus_mobile == mobile }
        if ("pass" in r.form && (me == null || me.cus_mobile != mobile || me.cus_pass != r["pass"])) refuse("Invalid credentials")
        val u by lazy { me ?: refuse("User not found") }

        return when (endpoint) {
            "loginByPassword" ->
                if (u.cus_pass == r["password"]) reply(true, "Welcome ${u.cus_name}", listOf(userJson(u)))
                else reply(false, "Invalid mobile or password")
            "forgotPassword" -> {
                if (u.cus_pin != r["pin"]) refuse("Invalid mobile or PIN")
                u.cus_pass = (1..8).map { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("")
                sms(u.cus_mobile, "Your new password is ${u.cus_pass}")
                reply(true, "A new password has been sent to your mobile")
            }
            "registerUser" -> {
                if (users.any { it.cus_mobile == r["mobile"] }) return reply(false, "Mobile already registered", "Mobile already registered")
                // A self-registered retailer goes under the first distributor, so that it can request funds.
                val pin = addUser(r, "retailer", users.firstOrNull { it.cus_type == "distributor" })
                val text = "Registered successfully. Your PIN is $pin"
                reply(true, text, text)
            }
            "changePassword" -> {
                if (u.cus_pass != r["current_pass"]) refuse("Invalid Password")
                u.cus_pass = r["new_pass"]
                reply(true, "Password changed", listOf(userJson(u)))
            }
            "changePin" -> {
                if (u.cus_pin != r["current_pin"]) refuse("Invalid PIN")
                u.cus_pin = r["new_pin"]
                reply(true, "PIN changed", listOf(userJson(u)))
            }
            "userLogout" -> reply(true, "Logged out")
            "getWalletBalance" -> reply(true, "Wallet balance", listOf(mapOf("txn_clbal" to fmt(wallets[u.cus_id] ?: 0.0))))
            "getBanner" -> reply(true, "Banners", seed.banners.map { mapOf("bid" to it.bid, "image" to "http://${r.host}/images/${it.image}") })
            "getpinotp" -> {
                pinOtps[u.cus_id] = String.format("%04d", SecureRandom().nextInt(10000))
                sms(u.cus_mobile, "Your OTP is ${pinOtps[u.cus_id]}")
                reply(true, "OTP sent")
            }
            "forgetpin" -> {
                if (pinOtps[u.cus_id] != r["otp"]) refuse("Invalid OTP")
                pinOtps.remove(u.cus_id)
                u.cus_pin = Random.nextInt(1000, 10000).toString()
                reply(true, "Your new PIN is ${u.cus_pin}")
            }
            "operatornames" -> reply(true, "Operators", seed.operators[r["operator_type"]] ?: refuse("No operators for ${r["operator_type"]}"))
            "mobileOffers" -> reply(true, "Plans", mapOf("records" to (seed.plans[r["operator"]] ?: refuse("No plans for ${r["operator"]}"))))
            "confirmPin" -> if (u.cus_pin == r["pin"]) reply(true, "PIN confirmed") else reply(false, "Invalid PIN")
            "checkSameRecharge" -> {
                val amount = money(r["amount"])
                val same = recharges.lastOrNull {
                    it.cusId == u.cus_id && it.number == r["mobile"] && it.amount == amount && it.status == "SUCCESS" &&
                        Duration.between(it.time, LocalDateTime.now()).toMinutes() < 10
                } ?: refuse("No same recharge in the last 10 minutes")
                reply(true, "Same recharge found", "You already recharged ${same.number} with ₹${fmt(same.amount)} at " +
                    "${same.time.format(DateTimeFormatter.ofPattern("HH:mm"))}. Recharge again?")
            }
            "mobileRecharge" -> recharge(u, r)
            "rechargeHistory" -> reply(true, "Recharge history", recharges.filter { it.cusId == u.cus_id }.reversed().map { historyJson(it) })
            "raiseDispute" -> {
                val recharge = recharges.find { it.txnId == r["txn_id"] && it.cusId == u.cus_id } ?: refuse("No such recharge")
                if (recharge.status != "SUCCESS") refuse("Only a successful recharge can be disputed")
                if (recharge.disputeStatus.isNotEmpty()) refuse("This recharge is already disputed")
                recharge.disputeStatus = "disputed"
                recharge.disputeReason = r["reason"]
                log("dispute on ${recharge.txnId}: ${recharge.disputeReason}")
                reply(true, "Dispute raised")
            }
            "fundRequestApi" -> {
                val upline = users.find { it.cus_id == u.upline && it.cus_type == r["req_to"] }
                    ?: refuse("You have no ${r["req_to"].ifEmpty { "upline" }} to request funds from")
                val amount = positive(r["amount"])
                fundRequests += FundRequest(u.cus_id, upline.cus_id, amount, r["bank"], r["refrenceNumber"])
                log("fund request: ${u.cus_mobile} asks ${upline.cus_mobile} for ${fmt(amount)}, ref ${r["refrenceNumber"]}")
                reply(true, "Fund request sent to ${upline.cus_name}")
            }
            "getUserList", "searcUser" -> {
                val text = r["userName"].trim()
                reply(true, "Users", users.filter {
                    it.upline == u.cus_id && (it.cus_mobile.contains(text) || it.cus_name.contains(text, ignoreCase = true))
                }.map { mapOf("cus_id" to it.cus_id, "cus_name" to it.cus_name, "cus_mobile" to it.cus_mobile,
                    "cus_email" to it.cus_email, "cus_type" to it.cus_type) })
            }
            "fundTransfer" -> {
                val to = users.find { it.cus_mobile == r["to_mobile"] && it.upline == u.cus_id }
                    ?: refuse("${r["to_mobile"]} is not one of your users")
                val amount = positive(r["amount"])
                if (amount > (wallets[u.cus_id] ?: 0.0)) refuse("Insufficient balance")
                val left = move(u.cus_id, -amount, "Transfer to ${to.cus_mobile}")
                move(to.cus_id, amount, "Transfer from ${u.cus_mobile}")
                reply(true, "₹${fmt(amount)} transferred to ${to.cus_name}", listOf(mapOf("txn_clbal" to fmt(left))))
            }
            "createUser" -> {
                val type = mapOf("master" to "distributor", "distributor" to "retailer")[u.cus_type]
                    ?: refuse("A ${u.cus_type} cannot create users")
                if (users.any { it.cus_mobile == r["mobile"] }) refuse("Mobile already registered")
                val pin = addUser(r, type, u)
                reply(true, "${r["name"]} is now your $type. Their PIN is $pin")
            }
            "userDayBook" -> dayBook(u, r)
            "addMoney" -> {
                val amount = positive(r["amount"])
                val txn = r["txnId"].trim()
                if (txn.isEmpty()) refuse("Missing UPI transaction id")
                if (txn in seenUpi) refuse("UPI transaction $txn was already added")
                seenUpi += txn
                val balance = move(u.cus_id, amount, "UPI $txn")
                reply(true, "₹${fmt(amount)} added to your wallet", listOf(mapOf("txn_clbal" to fmt(balance))))
            }
            else -> reply(false, "Unknown endpoint $endpoint")
        }
    }

    /** Debits the wallet when the amount is above zero and within the balance; records SUCCESS or FAILED either way. */
    private fun recharge(u: User, r: Req): Map<String, Any> {
        val amount = money(r["amount"])
        val opbal = wallets[u.cus_id] ?: 0.0
        val reason = if (amount <= 0) "Invalid amount" else if (amount > opbal) "Insufficient balance" else null
        val txn = "TXN" + (100001 + recharges.size)
        val clbal = if (reason == null) move(u.cus_id, -amount, "Recharge $txn") else opbal
        recharges += Recharge(txn, u.cus_id, r["mobile"], amount, r["operator"], if (reason == null) "SUCCESS" else "FAILED",
            reason ?: "Recharge successful", opbal, clbal)
        val mess = if (reason == null) "Recharge of ₹${fmt(amount)} to ${r["mobile"]} successful. Txn ID $txn"
            else "Recharge of ${r["mobile"]} failed: $reason. Txn ID $txn"
        return reply(reason == null, mess, mapOf("mess" to mess))
    }

    private fun historyJson(h: Recharge): Map<String, String> {
        val op = seed.operators.values.flatten().find { it.opcodenew == h.operator }
        return mapOf("txn_id" to h.txnId, "reqdate" to h.time.format(stamp), "operatorname" to (op?.operatorname ?: h.operator),
            "amount" to fmt(h.amount), "txn_clbal" to fmt(h.clbal), "status" to h.status, "mobileno" to h.number,
            "txn_opbal" to fmt(h.opbal), "operator_image" to (op?.operator_image ?: ""), "statusdesc" to h.statusdesc,
            "retailer" to "", "distributor" to "", "master" to "", "dispute_status" to h.disputeStatus)
    }

    private fun dayBook(u: User, r: Req): Map<String, Any> {
        val day = runCatching { LocalDate.parse(r["date"]) }.getOrNull() ?: refuse("Invalid date")
        val moves = ledger.filter { it.cusId == u.cus_id && it.time.toLocalDate() == day }
        val done = recharges.filter { it.cusId == u.cus_id && it.status == "SUCCESS" && it.time.toLocalDate() == day }
        return reply(true, "Day book", listOf(mapOf(
            "date" to day.toString(),
            "opening_balance" to fmt(balanceAt(u.cus_id, day.atStartOfDay())),
            "money_in" to fmt(moves.filter { it.amount > 0 }.sumOf { it.amount }),
            "money_out" to fmt(moves.filter { it.amount < 0 }.sumOf { -it.amount }),
            "recharge_count" to done.size.toString(),
            "recharge_total" to fmt(done.sumOf { it.amount }),
            "closing_balance" to fmt(balanceAt(u.cus_id, day.plusDays(1).atStartOfDay()))
        )))
    }

    /** The wallet at a moment: the balance before the first movement from then on, else the current one. */
    private fun balanceAt(cusId: String, time: LocalDateTime) =
        ledger.firstOrNull { it.cusId == cusId && !it.time.isBefore(time) }?.let { it.balance - it.amount } ?: wallets[cusId] ?: 0.0

    private fun move(cusId: String, amount: Double, note: String): Double {
        val balance = round((wallets[cusId] ?: 0.0) + amount)
        wallets[cusId] = balance
        ledger += Movement(cusId, amount, balance, note)
        return balance
    }

    /** Adds a user with a PIN the server chooses, and returns that PIN. */
    private fun addUser(r: Req, type: String, upline: User?): String {
        val pin = Random.nextInt(1000, 10000).toString()
        users += User((users.maxOf { it.cus_id.toIntOrNull() ?: 0 } + 1).toString(), r["name"], r["mobile"], r["email"],
            r["password"], pin, type, package_id = upline?.package_id ?: "", upline = upline?.cus_id ?: "")
        wallets[users.last().cus_id] = 0.0
        sms(r["mobile"], "Welcome ${r["name"]}, your PIN is $pin")
        return pin
    }

    private fun userJson(u: User) = gson.toJsonTree(u).asJsonObject.apply { remove("upline") }

    private fun reply(ok: Boolean, message: String, result: Any? = null): Map<String, Any> =
        mutableMapOf<String, Any>("status" to ok.toString(), "message" to message).apply { if (result != null) put("result", result) }

    private fun positive(text: String) = money(text).takeIf { it > 0 } ?: refuse("Invalid amount")
    private fun money(text: String) = round(text.trim().toDoubleOrNull() ?: 0.0)
    private fun round(value: Double) = Math.round(value * 100) / 100.0
    private fun fmt(value: Double) = String.format(Locale.US, "%.2f", value)
    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")
    private fun sms(mobile: String, text: String) {
        smsSent += "$mobile: $text"
        log("SMS to $mobile: $text")
    }
    private fun log(text: String) = println("[StubServer] $text")
}

/** Runs the stand-in on the port given as the first argument (8080 by default) until the process is killed. */
fun main(args: Array<String>) {
    StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
}
