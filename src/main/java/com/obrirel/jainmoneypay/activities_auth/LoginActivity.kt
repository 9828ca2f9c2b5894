/*
 * Runs the login screen. If a stored login flag is set, it goes straight to the fingerprint
 * screen; otherwise it checks the mobile and password and sends them, with this device's id and
 * name, through AppApiCalls. Replies for both login and forgot-password come back to
 * onAPICallCompleteListner and are routed by the flag string given to AppApiCalls. A good login
 * stores the user JSON, ids, device details and the login flag in AppPrefs, then opens
 * MainActivity. The forgot-password dialog is kept in dialogBuilder so the callback can close it
 * when the request succeeds.
 */
package com.obrirel.jainmoneypay.activities_auth

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.activity_main.MainActivity
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs
import com.obrirel.jainmoneypay.utils.toast
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONObject

class LoginActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
    /**
     * Flag passed to AppApiCalls and compared in onAPICallCompleteListner; the two flags must stay
     * distinct or one reply would run both branches.
     */
    private val LOGIN_API = "LOGIN_API"
    private val FORGOTPASSWORD = "FORGOTPASSWORD"
    /**
     * Assigned only inside the login success branch, from the parsed "result" array.
     */
    lateinit var userModel: UserModel
    /**
     * Holds the forgot-password dialog; it is null until showforgotPassDialog first runs and is
     * replaced each time that method runs.
     */
    var dialogBuilder: AlertDialog? = null
    var editText: EditText? = null
    /**
     * Filled once in onCreate and sent with both login and forgot-password requests, then saved to
     * prefs after a good login.
     */
    var deviceId: String = ""
    var deviceNameDet: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips setContentView, so none of the synthetic views below are touched on
        // this path.
        if (AppPrefs.getBooleanPref("isLogin", this)) {
            startActivity(Intent(this, FingerPrintActivity::class.java)); finish(); return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // finally change the color
            window.statusBarColor = resources.getColor(R.color.black, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_login)

        // The stored "theme" int is used directly as a background drawable resource id.
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this))
        cvLogin.setBackgroundResource(R.drawable.bg_transperant_card)

        tvRegitser.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }
        tvForgotPassword.setOnClickListener {
            showforgotPassDialog()
        }


        deviceId =
            Settings.System.getString(contentResolver, Settings.Secure.ANDROID_ID)
        Log.e("DEVICE ID", "" + deviceId)
        deviceNameDet = getDeviceName()
        Log.e("DEVICE Name", "" + deviceNameDet)

        cvLoginBtn.setOnClickListener {
            // Fields are checked in order, and only the first failing one gets focus and an error;
            // the password only has to be non-empty.
            if (!AppCommonMethods.checkForMobile(etMobileNo)) {
                etMobileNo.requestFocus()
                etMobileNo.setError("Invalid Mobile")
            } else if (etPassword.text.toString().length == 0) {
                etPassword.requestFocus()
                etPassword.setError("Invalid Password")
            } else {
                loginApi(
                    etMobileNo.text.toString(),
                    etPassword.text.toString(),
                    deviceId,
                    deviceNameDet.toString()
                )
            }

        }
    }

    private fun loginApi(
        mobile: String,
        password: String,
        deviceId: String,
        deviceNameDet: String
    ) {
        // The progress bar is shown before the network check, hidden again here when offline, and
        // otherwise hidden by the callback.
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, LOGIN_API, this).loginByPassword(
                mobile,
                password,
                deviceId,
                deviceNameDet
            )
        } else {
            progress_bar.visibility = View.INVISIBLE
            AppCommonMethods.onSNACK(rl_main, "No intenet connection")
        }
    }

    /**
     * The reply must be JSON with string fields "status" and "message" (login); getString throws
     * if either is missing. A status counts as success when it contains "true", so "true" and
     * "\"true\"" both pass.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag==LOGIN_API){
            Log.e("LOGIN",result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            val message = jsonObject.getString("message")
            Log.e("status", status)
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE
                val data = jsonObject.getJSONArray("result")
                // Each pass overwrites userModel, so with two entries in "result" the second one
                // is stored.
                for (i in 0 until data.length()) {
                    val userObject = data.getJSONObject(i)
                    Log.e("id", userObject.getString("cus_id"))
                    userModel = Gson().fromJson(userObject.toString(), UserModel::class.java)
                }
                val json = Gson().toJson(userModel)
                AppPrefs.putStringPref("userModel", json, this)
                AppPrefs.putStringPref("user_type", userModel.cus_type, this)
                AppPrefs.putStringPref("user_id", userModel.cus_id, this)
                // With isLogin true, the next onCreate sends the user straight to
                // FingerPrintActivity.
                AppPrefs.putBooleanPref("isLogin", true, this)
                AppPrefs.putStringPref("deviceId", deviceId, this)
                AppPrefs.putStringPref("deviceName", deviceNameDet, this)
                val bundle = Bundle()
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
                finish()

            } else {
                progress_bar.visibility = View.INVISIBLE
                toast(this, message)
            }


        }
        // This branch reads only "status" and shows fixed texts, not the server message.
        if (flag==FORGOTPASSWORD){
            Log.e("FORGOT_PASSWORD",result)
            val jsonObject = JSONObject(result)

            var status: String = jsonObject.getString("status")
            Log.e("status", status)


            if (status.contains("true")) {

                progress_bar.visibility = View.GONE
                // The forgot-password request is sent only from the dialog's OK button, so the
                // dialog has been created by this point.
                dialogBuilder!!.dismiss()
                Toast.makeText(this, "Password Changed Succesfully", Toast.LENGTH_SHORT).show()
            } else {
                progress_bar.visibility = View.GONE
                Toast.makeText(this, "Invalid User", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showforgotPassDialog() {
        dialogBuilder = AlertDialog.Builder(this).create()
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.forget_password_dialog, null)
        val btnForgotOk = dialogView.findViewById<Button>(R.id.btnForgotOk)
        val btnForgotCancel = dialogView.findViewById<Button>(R.id.btnForgotCancel)
        // Kept as a field so the show listener below can hand it to the input method.
        editText = dialogView.findViewById<EditText>(R.id.etForgotPassMobile)
        editText!!.requestFocus()

        btnForgotOk.setOnClickListener {
            // The mobile field is looked up again from dialogView; it is the same view stored in
            // editText.
            forgetPassword(
                dialogView.findViewById<EditText>(R.id.etForgotPassMobile).text.toString(),
                dialogView.findViewById<EditText>(R.id.etForgotPassPin).text.toString(), deviceId, deviceNameDet.toString()
            )
        }
        btnForgotCancel.setOnClickListener {
            dialogBuilder!!.dismiss()

        }
        // The keyboard is requested only once the dialog is showing, when the field is on screen
        // and can take input.
        dialogBuilder!!.setOnShowListener {
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
        dialogBuilder!!.setView(dialogView)
        dialogBuilder!!.show()
    }

    /**
     * Works like loginApi but with the FORGOTPASSWORD flag, so its reply goes to the second branch
     * of the callback.
     */
    private fun forgetPassword(mobile: String, pin: String, deviceId: String, deviceNameDet: String) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, FORGOTPASSWORD, this).forgotPassword(mobile, pin, deviceId, deviceNameDet)
        } else {
            progress_bar.visibility = View.GONE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // finishAffinity also closes the activities below this one in the task that share its
        // affinity.
        finishAffinity()
    }

    /**
     * Avoids repeating the maker: manufacturer "Acme" with model "Acme X1" gives "Acme X1", while
     * model "X1" gives "Acme X1" too.
     */
    fun getDeviceName(): String? {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else manufacturer + " " + model
    }
}
