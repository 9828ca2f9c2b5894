/*
 * Validates a new user's name, e-mail, mobile and password, then sends them with the logged-in
 * user's ids and credentials read from the stored "userModel" JSON. The click handler checks the
 * fields in order and stops at the first failure. createUser checks connectivity, shows the
 * progress bar and starts the request tagged CREATE_USER. onAPICallCompleteListner hides the bar,
 * toasts the server's message and closes the screen only when the status contains "true".
 */
package com.obrirel.jainmoneypay.activities_fundtransfers

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs
import com.obrirel.jainmoneypay.utils.toast

import kotlinx.android.synthetic.main.activity_create_user.*

import org.json.JSONObject

/** Creates a user under the logged-in one (the server picks the new user's type). */
class CreateUserActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
    /**
     * Tag given to AppApiCalls and compared in the callback to pick out this request's reply.
     */
    private val CREATE_USER = "CREATE_USER"
    lateinit var userModel: UserModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_user)
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this@CreateUserActivity))
        custToolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener { onBackPressed() }
        // The logged-in user's id, pin, password, mobile and type come from this stored JSON and
        // go with the create request.
        userModel =
            Gson().fromJson(AppPrefs.getStringPref("userModel", this@CreateUserActivity), UserModel::class.java)

        // Same checks and messages as RegisterActivity, in the same order.
        btnCreateUser.setOnClickListener {
            // Only the first failing field gets focus and an error; later fields are not checked
            // until it passes.
            if (etUserName.text.isNullOrEmpty()) {
                etUserName.requestFocus()
                etUserName.setError("Enter Name")
            } else if (!AppCommonMethods.checkForEmail(etUserEmail)) {
                etUserEmail.requestFocus()
                etUserEmail.setError("Please Enter Valid Email")
            } else if (!AppCommonMethods.checkForMobile(etUserMobile)) {
                etUserMobile.requestFocus()
                etUserMobile.setError("Please Enter Valid Mobile")
            } else if (etUserPassword.text.toString().length == 0) {
                etUserPassword.requestFocus()
                etUserPassword.setError("Please Enter Valid Password")
            } else {
                createUser()
            }
        }
    }

    private fun createUser() {
        // When offline, no request is made and the progress bar is never shown, so only the toast
        // appears.
        if (AppCommonMethods(this@CreateUserActivity).isNetworkAvailable()) {
            progress_bar.visibility = View.VISIBLE
            // E-mail and mobile are trimmed before sending, while name and password go exactly as
            // typed.
            AppApiCalls(this@CreateUserActivity, CREATE_USER, this).createUser(
                userModel.cus_id, etUserName.text.toString(), etUserEmail.text.toString().trim(),
                etUserMobile.text.toString().trim(), etUserPassword.text.toString(),
                AppPrefs.getStringPref("deviceId", this@CreateUserActivity).toString(),
                AppPrefs.getStringPref("deviceName", this@CreateUserActivity).toString(),
                userModel.cus_pin, userModel.cus_pass, userModel.cus_mobile, userModel.cus_type
            )
        } else {
            Toast.makeText(this@CreateUserActivity, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called by AppApiCalls when a request finishes; the flag check keeps replies tagged for other
     * requests out.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag == CREATE_USER) {
            Log.e(CREATE_USER, result)
            progress_bar.visibility = View.INVISIBLE
            // JSONObject and getString throw if the reply is not JSON or lacks "message" or
            // "status".
            val jsonObject = JSONObject(result)
            toast(this@CreateUserActivity, jsonObject.getString("message"))
            // Matched with contains rather than equals, so any status text holding "true" counts
            // as success; otherwise the form stays open for corrections.
            if (jsonObject.getString("status").contains("true")) {
                finish()
            }
        }
    }
}
