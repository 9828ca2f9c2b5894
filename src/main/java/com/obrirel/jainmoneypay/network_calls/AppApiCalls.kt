/*
 * Sends each request as a URL-encoded form POST to BASE_URL plus the endpoint name, on a shared
 * worker thread pool. For every outcome that is an Exception or a reply, the listener is called
 * once on the main thread with the flag given at construction. Each public method only maps its
 * arguments to form keys and calls post. The keys are sent as written and differ between
 * endpoints. A reply that cannot be read, or that has no status, becomes a fixed false-status
 * JSON, so listeners can always parse result and read status.
 */
package com.obrirel.jainmoneypay.network_calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * One request to the server. Each method sends its parameters as a form POST to the endpoint of
 * its own name, off the main thread, and hands the reply text with this request's flag to the
 * listener on the main thread.
 */
class AppApiCalls(
    private val context: Context,
    private val flag: String,
    private val listener: OnAPICallCompleteListener
) {

    /**
     * Callback for every request. post always passes null for item, the constructor's flag, and
     * either the reply text or the fallback JSON. Listeners that share one implementation tell
     * requests apart by flag.
     */
    interface OnAPICallCompleteListener {
        fun onAPICallCompleteListner(item: Any?, flag: String?, result: String)
    }

    /**
     * loginByPassword, forgotPassword and registerUser send no pin or pass fields, unlike the
     * calls made after login.
     */
    fun loginByPassword(mobile: String?, password: String?, deviceId: String?, deviceNameDet: String?) =
        post("loginByPassword", "mobile" to mobile, "password" to password, "deviceId" to deviceId, "deviceNameDet" to deviceNameDet)

    fun forgotPassword(mobile: String?, pin: String?, deviceId: String?, deviceNameDet: String?) =
        post("forgotPassword", "mobile" to mobile, "pin" to pin, "deviceId" to deviceId, "deviceNameDet" to deviceNameDet)

    fun registerUser(name: String?, email: String?, mobile: String?, password: String?) =
        post("registerUser", "name" to name, "email" to email, "mobile" to mobile, "password" to password)

    /**
     * changePassword and changePin send the current and new values alongside the stored pin and
     * pass that every logged-in call carries.
     */
    fun changePassword(cus_id: String?, current_pass: String?, new_pass: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("changePassword", "cus_id" to cus_id, "current_pass" to current_pass, "new_pass" to new_pass, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    fun changePin(cus_id: String?, current_pin: String?, new_pin: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("changePin", "cus_id" to cus_id, "current_pin" to current_pin, "new_pin" to new_pin, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    /**
     * The keys differ here: cusid and deviceNameDet, where most other calls use cus_id and
     * deviceName.
     */
    fun userLogout(cusid: String?, deviceId: String?, deviceNameDet: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("userLogout", "cusid" to cusid, "deviceId" to deviceId, "deviceNameDet" to deviceNameDet, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    fun getWalletBalance(cus_id: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("getWalletBalance", "cus_id" to cus_id, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    fun getBanner(deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("getBanner", "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    fun getpinotp(mobile: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("getpinotp", "mobile" to mobile, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    /**
     * Sends no pin, pass or cus_mobile.
     */
    fun forgetpin(cus_id: String?, otp: String?, deviceId: String?, deviceName: String?, cus_type: String?) =
        post("forgetpin", "cus_id" to cus_id, "otp" to otp, "deviceId" to deviceId, "deviceName" to deviceName, "cus_type" to cus_type)

    fun operatornames(operator_type: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("operatornames", "operator_type" to operator_type, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    fun mobileOffers(mobile: String?, operator: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("mobileOffers", "mobile" to mobile, "operator" to operator, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    fun confirmPin(mobile: String?, pin: String?, deviceId: String?, deviceName: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("confirmPin", "mobile" to mobile, "pin" to pin, "deviceId" to deviceId, "deviceName" to deviceName, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    fun checkSameRecharge(cus_id: String?, mobile: String?, amount: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("checkSameRecharge", "cus_id" to cus_id, "mobile" to mobile, "amount" to amount, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    /**
     * The argument order differs from its neighbours: cus_type comes fifth, before deviceId, so
     * positional callers must follow this order.
     */
    fun mobileRecharge(cus_id: String?, mobile: String?, amount: String?, operator: String?, cus_type: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?) =
        post("mobileRecharge", "cus_id" to cus_id, "mobile" to mobile, "amount" to amount, "operator" to operator, "cus_type" to cus_type, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile)

    fun rechargeHistory(cus_id: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("rechargeHistory", "cus_id" to cus_id, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    fun raiseDispute(cus_id: String?, txn_id: String?, reason: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("raiseDispute", "cus_id" to cus_id, "txn_id" to txn_id, "reason" to reason, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    fun fundRequestApi(cus_id: String?, req_to: String?, amount: String?, bank: String?, refrenceNumber: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("fundRequestApi", "cus_id" to cus_id, "req_to" to req_to, "amount" to amount, "bank" to bank, "refrenceNumber" to refrenceNumber, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    /**
     * getUserList and searcUser send the caller's number under mobile, not cus_mobile.
     */
    fun getUserList(userId: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, mobile: String?, cus_type: String?) =
        post("getUserList", "userId" to userId, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "mobile" to mobile, "cus_type" to cus_type)

    fun searcUser(userId: String?, userName: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, mobile: String?, cus_type: String?) =
        post("searcUser", "userId" to userId, "userName" to userName, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "mobile" to mobile, "cus_type" to cus_type)

    /**
     * The receiver is named by to_mobile.
     */
    fun fundTransfer(cus_id: String?, to_mobile: String?, amount: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("fundTransfer", "cus_id" to cus_id, "to_mobile" to to_mobile, "amount" to amount, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    fun createUser(cus_id: String?, name: String?, email: String?, mobile: String?, password: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("createUser", "cus_id" to cus_id, "name" to name, "email" to email, "mobile" to mobile, "password" to password, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    fun userDayBook(cus_id: String?, date: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("userDayBook", "cus_id" to cus_id, "date" to date, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    /**
     * txnId carries the UPI app's transaction id, as UpiPaymentActivity passes it.
     */
    fun addMoney(cus_id: String?, amount: String?, txnId: String?, deviceId: String?, deviceName: String?, pin: String?, pass: String?, cus_mobile: String?, cus_type: String?) =
        post("addMoney", "cus_id" to cus_id, "amount" to amount, "txnId" to txnId, "deviceId" to deviceId, "deviceName" to deviceName, "pin" to pin, "pass" to pass, "cus_mobile" to cus_mobile, "cus_type" to cus_type)

    /**
     * The body is built on the caller's thread. Each value is URL-encoded as UTF-8 and null
     * becomes empty, while keys go as written. For example, ("cus_id" to "7", "amount" to null,
     * "note" to "a b") gives cus_id=7&amount=&note=a+b.
     */
    private fun post(endpoint: String, vararg params: Pair<String, String?>) {
        val body = params.joinToString("&") { (key, value) ->
            key + "=" + URLEncoder.encode(value ?: "", "UTF-8")
        }
        // Runs on the shared pool. Nothing in this block touches views; that is left to the
        // main-thread post below.
        executor.execute {
            val result = try {
                val connection = URL(AppApiUrl.BASE_URL + endpoint).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Kotlin's toByteArray uses UTF-8, and after encoding the body is plain ASCII
                // anyway.
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Replies with code 400 or above are read from errorStream, so an error body that
                // carries a status still reaches the listener unchanged. A missing error body
                // throws and is caught below.
                val stream = if (connection.responseCode < HttpURLConnection.HTTP_BAD_REQUEST) connection.inputStream else connection.errorStream
                // A reply that is not JSON with a status (an error page) is handed on as a failure, as below.
                stream.bufferedReader().use { it.readText() }.also { JSONObject(it).getString("status") }
            } catch (e: Exception) {
                // Any Exception is logged with the endpoint and replaced by a false status and a
                // fixed message, whether it comes from the URL, the connection, reading or the
                // status check. Callers test status with contains("true"), which this reply fails.
                Log.e("AppApiCalls", endpoint, e)
                "{\"status\":\"false\",\"message\":\"Unable to reach the server\"}"
            }
            // A Handler on the main looper delivers the result, so listeners can update views
            // directly.
            Handler(Looper.getMainLooper()).post { listener.onAPICallCompleteListner(null, flag, result) }
        }
    }

    companion object {
        /**
         * One cached pool serves all instances. It creates threads as needed and reuses idle ones,
         * so parallel requests do not wait for each other, and threads idle for a minute are
         * ended.
         */
        private val executor = Executors.newCachedThreadPool()
    }
}
