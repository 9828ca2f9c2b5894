/*
 * Runs the sign-up screen. It checks name, email, mobile and password in that order and sends them
 * through AppApiCalls under the REGISTER_USER flag. The reply arrives in onAPICallCompleteListner,
 * which shows the server's "result" text either way and on success opens a fresh LoginActivity and
 * closes this screen.
 */
package com.obrirel.jainmoneypay.activities_auth

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs
import com.obrirel.jainmoneypay.utils.toast
import kotlinx.android.synthetic.main.activity_register.*
import org.json.JSONObject

class RegisterActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
    /**
     * Flag passed to AppApiCalls and matched in the callback to pick out the registration reply.
     */
    private val REGISTER_USER = "REGISTER_USER"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // finally change the color
            window.statusBarColor = resources.getColor(R.color.black, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_register)
        cvRegister.setBackgroundResource(R.drawable.bg_transperant_card)
        // The stored "theme" int is used directly as a background drawable resource id, as on the
        // login screen.
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this))
        // Starts a new LoginActivity and finishes this one, so going back later does not return to
        // the form.
        tvLogin.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java);startActivity(intent)
            finish()
        }
        cvRegisterBtn.setOnClickListener {
            // Only the first failing field gets focus and an error; the password only has to be
            // non-empty.
            if (etRegName.text.isNullOrEmpty()) {
                etRegName.requestFocus()
                etRegName.setError("Enter Name")
            } else if (!AppCommonMethods.checkForEmail(etRegEmail)) {
                etRegEmail.requestFocus()
                etRegEmail.setError("Please Enter Valid Email")
            } else if (!AppCommonMethods.checkForMobile(etMobileNo)) {
                etMobileNo.requestFocus()
                etMobileNo.setError("Please Enter Valid Mobile")
            } else if (etRegPassword.text.toString().length == 0) {
                etRegPassword.requestFocus()
                etRegPassword.setError("Please Enter Valid Password")
            } else {
                progress_bar.visibility = View.VISIBLE
                // The request is sent only when AppCommonMethods reports a network; otherwise a
                // toast is shown.
                if (AppCommonMethods(this).isNetworkAvailable()) AppApiCalls(this, REGISTER_USER, this).registerUser(
                    etRegName.text.toString(), etRegEmail.text.toString(), etMobileNo.text.toString(), etRegPassword.text.toString())
                else toast(this, "Internet Error")
            }
        }
    }

    /**
     * Only runs the default back handling, which closes this screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()

    }

    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag==REGISTER_USER){
            Log.e("REGISTER_USER",result)
            // The reply must be JSON with string fields "status" and "result"; getString throws if
            // either is missing. Success means the status contains "true".
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status",status)
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE
                val message = jsonObject.getString("result")
                toast(this@RegisterActivity, message)
                // Registration does not set the isLogin pref, so LoginActivity shows its form
                // unless that flag was already set.
                startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                finish()

            } else {
                progress_bar.visibility = View.INVISIBLE
                val message = jsonObject.getString("result")
                toast(this@RegisterActivity, message)
            }

        }
    }
}
