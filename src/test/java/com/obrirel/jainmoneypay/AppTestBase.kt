/*
 * Base for Robolectric tests that drive screens against a local server. startServer starts it
 * before each test and points AppApiUrl.BASE_URL at it, so both AppApiCalls and the call helper
 * reach it. stopServer shuts it down afterwards. Tests use loginAs to store a user before opening
 * a screen, and waitUntil to let replies from worker threads reach the main looper.
 */
package com.obrirel.jainmoneypay

import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.obrirel.jainmoneypay.network_calls.AppApiUrl
import com.obrirel.jainmoneypay.utils.AppPrefs
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Starts the server stand-in with a fresh state for each test and points the app at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StubServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // The screens read ANDROID_ID through the System table; Robolectric's starts empty.
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        server = StubServer(0).start()
        // BASE_URL is global and mutable, so this one assignment redirects every later request in
        // the test.
        AppApiUrl.BASE_URL = "http://127.0.0.1:${server.port}/"
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until the condition holds (replies arrive from a worker thread). */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // idle runs every task already posted to the main looper, including listener callbacks
            // from AppApiCalls.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The condition is checked before the deadline, so one last check follows the timeout.
            // With the default 10000 ms and 20 ms sleeps, that makes roughly 500 polls at most.
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in time")
            Thread.sleep(20)
        }
    }

    /** Posts a form to the stand-in, as AppApiCalls does, and returns the reply. */
    fun call(endpoint: String, vararg params: Pair<String, String>): JSONObject {
        val connection = URL(AppApiUrl.BASE_URL + endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
        }
        // Only inputStream is read, so a reply with code 400 or above throws here. AppApiCalls, by
        // contrast, reads errorStream.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** Stores a logged-in user the way LoginActivity does. */
    fun loginAs(mobile: String, password: String): JSONObject {
        // Throws if the reply has no result array.
        val user = call("loginByPassword", "mobile" to mobile, "password" to password).getJSONArray("result").getJSONObject(0)
        AppPrefs.putStringPref("userModel", user.toString(), app)
        AppPrefs.putStringPref("user_type", user.getString("cus_type"), app)
        AppPrefs.putStringPref("user_id", user.getString("cus_id"), app)
        AppPrefs.putBooleanPref("isLogin", true, app)
        // This deviceId matches the ANDROID_ID written in startServer.
        AppPrefs.putStringPref("deviceId", "test-device", app)
        AppPrefs.putStringPref("deviceName", "Robolectric", app)
        return user
    }

    fun balanceOf(mobile: String, password: String): Double =
        call("getWalletBalance", "cus_mobile" to mobile, "pass" to password)
            .getJSONArray("result").getJSONObject(0).getString("txn_clbal").toDouble()

    /**
     * The logins the tests use. loginAs works only for pairs the server accepts.
     */
    companion object {
        const val MASTER = "9000000001"
        const val MASTER_PASS = "master123"
        const val DISTRIBUTOR = "9000000002"
        const val DISTRIBUTOR_PASS = "dist123"
        const val RETAILER = "9000000003"
        const val RETAILER_PASS = "retail123"
    }
}
