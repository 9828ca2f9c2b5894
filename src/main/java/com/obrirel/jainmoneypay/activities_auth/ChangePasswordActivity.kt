/*
 * Lets a signed-in customer replace their password. The screen loads the stored customer record
 * from preferences, checks the three password fields, and passes the request to AppApiCalls with
 * this activity as the listener. The reply comes back through onAPICallCompleteListner tagged with
 * the CHANGEPASSWORD_API flag, so the flag sent and the flag compared must stay equal. On success
 * the customer record in the reply replaces the one stored under "userModel" and the app moves to
 * MainActivity. On failure the fields are cleared so the user can try again.
 */
package com.obrirel.jainmoneypay.activities_auth

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.activity_main.MainActivity
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs
import com.obrirel.jainmoneypay.utils.toast

import kotlinx.android.synthetic.main.activity_change_password.*

import org.json.JSONArray
import org.json.JSONObject

class ChangePasswordActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
    /**
     * Tag handed to AppApiCalls and matched in the callback; replies carrying any other flag are
     * ignored.
     */
    private val CHANGEPASSWORD_API = "CHANGEPASSWORD_API"
    /**
     * Filled in onCreate from the "userModel" preference before any button can be pressed, and
     * replaced by the server's copy after a successful change.
     */
    lateinit var userModel: UserModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 23 and up the status bar is painted with colorAccent. On API 21–22 the light
        // status bar flag is set instead, and older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setStatusBarColor(getResources().getColor(R.color.colorAccent, getTheme()))
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView: View = getWindow().getDecorView()
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_change_password)

        // The background id comes from the "theme" int preference, so the stored value must be a
        // valid drawable or colour resource id.
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this))

        custToolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener{
            onBackPressed()
        }

        val strUser = AppPrefs.getStringPref("userModel", this)
        val gson = Gson()
        // Reads back the Gson-serialized record saved under "userModel"; the callback writes the
        // same key in the same format.
        userModel = gson.fromJson<UserModel>(strUser, UserModel::class.java)

        // Checks run in order and stop at the first failure. An empty field gets focus and an
        // inline error. New and confirm are compared only once all three are filled, so "abc"
        // against "abd" shows a toast and sends nothing.
        btnConfirm.setOnClickListener {
            if (etCurrentPassword.text.toString().length==0){
                etCurrentPassword.requestFocus()
                etCurrentPassword.error = "Invalid Password"
            }
            else if (etNewPassword.text.toString().length==0){
                etNewPassword.requestFocus()
                etNewPassword.error = "Invalid Password"
            }
            else if (etConfirmPassword.text.toString().length==0){
                etConfirmPassword.requestFocus()
                etConfirmPassword.error = "Invalid Password"
            }
            else if (etNewPassword.text.toString()!=etConfirmPassword.text.toString()){
                toast("New Password doesn't match")
            }
            else{
                // Besides the typed current and new passwords, this sends the stored pin,
                // password, mobile and type from userModel, plus the device id and name from
                // preferences.
                changePassword(
                    userModel.cus_id,
                    etCurrentPassword.text.toString(),
                    etNewPassword.text.toString(),
                    AppPrefs.getStringPref("deviceId",this).toString(),
                    AppPrefs.getStringPref("deviceName",this).toString(),
                    userModel.cus_pin,
                    userModel.cus_pass,
                    userModel.cus_mobile,
                    userModel.cus_type
                )
            }
        }
    }

    private fun changePassword(cus_id: String, current_pass: String, new_pass: String, deviceId: String, deviceName: String, pin: String?, pass: String?, cus_mobile: String, cus_type: String) {
        // The spinner is shown first and hidden again at once when no network is reported, so a
        // request is only sent when connectivity is available.
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, CHANGEPASSWORD_API, this).changePassword(cus_id,current_pass, new_pass, deviceId, deviceName, pin, pass, cus_mobile, cus_type)
        } else {
            progress_bar.visibility = View.GONE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        // Kotlin's equals on a nullable String is a safe extension, so a null flag just fails the
        // match.
        if (flag.equals(CHANGEPASSWORD_API)) {
            val response = JSONObject(result)
            val status = response.getString("status")
            Log.e("status", status)
            // This is a substring test on the status text, so any status containing "true" counts
            // as success.
            if (status.contains("true")){
                progress_bar.visibility = View.GONE
                val jsonArray: JSONArray = response.getJSONArray("result")
                // Each element overwrites userModel, so with several entries the last one wins.
                // With an empty array, the record loaded in onCreate is saved back unchanged.
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    Log.e("id",jsonObject.getString("cus_id"))

                    val gson = Gson()
                    userModel = gson.fromJson<UserModel>(jsonObject.toString(), UserModel::class.java)


                }
                val gson = Gson()
                val strUser = gson.toJson(userModel)
                AppPrefs.putStringPref("userModel", strUser, this@ChangePasswordActivity)
                Toast.makeText(this, "Password Changed Successfully", Toast.LENGTH_SHORT).show()
                etCurrentPassword.setText("")
                etNewPassword.setText("")
                etConfirmPassword.setText("")
                // finish removes this screen, so pressing Back in MainActivity does not return to
                // the cleared form.
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
            else if (status.contains("false")){
                progress_bar.visibility = View.GONE
                Toast.makeText(this, "Invalid Password", Toast.LENGTH_SHORT).show()
                etCurrentPassword.setText("")
                etNewPassword.setText("")
                etConfirmPassword.setText("")
            }

        }
    }
}
