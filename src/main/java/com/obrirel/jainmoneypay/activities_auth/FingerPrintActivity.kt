/*
 * Unlocks the app for a user whose profile is already saved in preferences, either with a system
 * biometric prompt or by sending that user's stored mobile number with a typed password. onCreate
 * reads the stored profile and device details, builds the prompt and shows it at once. Any prompt
 * error, a cancel or a failed match swaps the fingerprint panel for the password panel, and a link
 * swaps it back and reopens the prompt. A password login goes through loginApi, and its reply
 * arrives in onAPICallCompleteListner, which saves the returned profile and a login flag before
 * opening the main screen.
 */
package com.obrirel.jainmoneypay.activities_auth

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.activity_main.MainActivity
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs
import com.obrirel.jainmoneypay.utils.toast

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.crypto.Cipher

import org.json.JSONException
import org.json.JSONObject

class FingerPrintActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {

    private var cipher: Cipher? = null
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    private val KEY_NAME = "my_key"
    lateinit var userModel: UserModel
    private val LOGIN_API = "LOGIN_API"
    /**
     * Filled once in onCreate and then passed, with deviceNameDet, to the password login.
     */
    var deviceId = ""
    var deviceNameDet = ""
    // Prompt callbacks run on this background thread, which is why the UI changes below go
    // through runOnUiThread. It is shut down with the screen.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finger_print)

        val mainRL: RelativeLayout = findViewById(R.id.rl_main)
        // The background is whatever resource id was stored under the "theme" key.
        mainRL.setBackgroundResource(AppPrefs.getIntPref("theme", this))

        deviceId = Settings.System.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
        Log.e("DEVICE ID", "" + deviceId)
        deviceNameDet = getDeviceName().toString()
        Log.e("DEVICE Name", "" + deviceNameDet)

        val userModelString: String? = AppPrefs.getStringPref("userModel", this)
        val gson = Gson()
        // Depends on a profile saved under "userModel" earlier; its cus_mobile is the login
        // identifier that btnProceed sends.
        userModel = gson.fromJson(userModelString, UserModel::class.java)


        // The prompt is tied to this activity and delivers every callback on executor.
        var biometricPrompt = BiometricPrompt(this,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence
                ) {
                    super.onAuthenticationError(errorCode, errString)
                    // The negative button, labelled "Use Password", reports ERROR_NEGATIVE_BUTTON.
                    // Both branches show the password panel, so any error or cancel falls back to
                    // the password.
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        runOnUiThread(Runnable {
                            findViewById<RelativeLayout>(R.id.rl_fingerfrint).visibility =
                                View.GONE
                            findViewById<RelativeLayout>(R.id.rl_password).visibility =
                                View.VISIBLE
                        })
                    } else {
                        runOnUiThread(Runnable {
                            findViewById<RelativeLayout>(R.id.rl_fingerfrint).visibility =
                                View.GONE
                            findViewById<RelativeLayout>(R.id.rl_password).visibility =
                                View.VISIBLE
                        })
                    }
                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    super.onAuthenticationSucceeded(result)

                    // Opens the main screen but does not finish this activity or write any login
                    // state, unlike the password path below.
                    var intent = Intent(this@FingerPrintActivity, MainActivity::class.java)
                    startActivity(intent)
                }

                // Called for a finger that is read but not recognised. The prompt may stay open,
                // but here the first miss already switches to the password panel.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    // Callbacks arrive on the executor thread; UI work belongs on the main thread
                    runOnUiThread(Runnable {
                        this@FingerPrintActivity.toast("Please Try to login by Password")
                        findViewById<RelativeLayout>(R.id.rl_fingerfrint).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.rl_password).visibility = View.VISIBLE
                    })
                }
            })


        // The builder throws if no negative button text is given while device credentials are not
        // allowed, so "Use Password" is required as well as naming the fallback.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(resources.getString(R.string.app_name))
            .setDescription("Place your finger on Finger print Sensor")
            .setNegativeButtonText("Use Password")
            .build()

        // Shown on every creation, so the sensor prompt comes before the user can touch either
        // panel.
        biometricPrompt.authenticate(promptInfo)


        findViewById<TextView>(R.id.tvEnterPin).setOnClickListener {
            findViewById<RelativeLayout>(R.id.rl_fingerfrint).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rl_password).visibility = View.VISIBLE
        }


        // Reuses the same prompt and info, so retries are handled by the same callbacks.
        findViewById<TextView>(R.id.tvFingerPrintLogin).setOnClickListener {
            findViewById<RelativeLayout>(R.id.rl_fingerfrint).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rl_password).visibility = View.GONE
            biometricPrompt.authenticate(promptInfo)
        }


        findViewById<Button>(R.id.btnProceed).setOnClickListener {

            // Only an empty field is rejected here; any other text is left for the server to
            // check.
            if (findViewById<EditText>(R.id.etPassword).text.toString().length == 0) {
                findViewById<EditText>(R.id.etPassword).requestFocus()
                findViewById<EditText>(R.id.etPassword).error = "Invalid Password"
            } else {
                loginApi(
                    userModel.cus_mobile,
                    findViewById<EditText>(R.id.etPassword).text.toString(),
                    deviceId,
                    deviceNameDet
                )
            }
        }
    }

    /**
     * After shutdown the executor takes no new tasks, though callbacks already queued may still
     * run.
     */
    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    private fun loginApi(
        mobile: String, password: String, deviceId: String, deviceNameDet: String
    ) {
        // Hidden again in onAPICallCompleteListner, or at once when offline.
        findViewById<ProgressBar>(R.id.progress_bar).visibility = (View.VISIBLE)
        // When offline, no request is sent and the spinner is hidden again straight away.
        if (AppCommonMethods(this).isNetworkAvailable()) {
            // The LOGIN_API tag comes back as flag, which lets onAPICallCompleteListner recognise
            // this reply; the activity itself is the listener.
            AppApiCalls(this, LOGIN_API, this)
                .loginByPassword(mobile, password, deviceId, deviceNameDet)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = (View.INVISIBLE)
            AppCommonMethods.onSNACK(findViewById(R.id.rl_main), "No intenet connection")
        }
    }

    @Throws(JSONException::class)
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        val gson = Gson()
        // Replies with any other flag are ignored.
        if (flag.equals(LOGIN_API)) {
            Log.e("LOGIN", result)
            // JSONObject and getString throw JSONException on a malformed body or a missing
            // "status"; the method declares the exception instead of catching it.
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)

            // A substring test, so "true" passes, and so does any longer status text that contains
            // it.
            if (status.contains("true")) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = (View.INVISIBLE)
                val results = jsonObject.getJSONArray("result")
                // Each entry replaces userModel, so with several entries the last one wins. An
                // empty array leaves the profile read in onCreate, and that profile is written
                // back below.
                for (i in 0 until results.length()) {
                    val resultsData = results.getJSONObject(i)
                    Log.e("id", resultsData.getString("cus_id"))

                    userModel = gson.fromJson(resultsData.toString(), UserModel::class.java)
                }
                val gson_userModel: String = gson.toJson(userModel)
                // The profile, user type, user id and isLogin flag are all stored before the main
                // screen starts.
                AppPrefs.putStringPref("userModel", gson_userModel, this)

                AppPrefs.putStringPref("user_type", userModel.cus_type, this)
                AppPrefs.putStringPref("user_id", userModel.cus_id, this)

                AppPrefs.putBooleanPref("isLogin", true, this)

                val bundle = Bundle()

                var intent = Intent(this, MainActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
                // Finishing takes this screen off the back stack after a password login.
                finish()
            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = (View.INVISIBLE)
                AppCommonMethods.onSNACK(findViewById(R.id.rl_main), "Invalid Credentials")
            }
        }
    }

    /**
     * On API 23 and up it returns false without the USE_FINGERPRINT permission, otherwise whether
     * sensor hardware is present. It does not check whether any finger is enrolled. Below API 23
     * it asks FingerprintManagerCompat instead.
     */
    private fun isSensorAvialable(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.USE_FINGERPRINT
                ) != PackageManager.PERMISSION_GRANTED
            ) false else {
                val fingerprintManager =
                    getSystemService(FingerprintManager::class.java)
                fingerprintManager.isHardwareDetected
            }
        } else {
            val fingerPrintMangerCompat =
                FingerprintManagerCompat.from(this)
            return fingerPrintMangerCompat.isHardwareDetected
        }
    }

    fun getDeviceName(): String? {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // For example, manufacturer "Acme" and model "Acme X1" give "Acme X1", while model "X1"
        // gives "Acme X1". The match is case-sensitive. The result is never null.
        return if (model.startsWith(manufacturer)) {
            model
        } else manufacturer + " " + model
    }
}
