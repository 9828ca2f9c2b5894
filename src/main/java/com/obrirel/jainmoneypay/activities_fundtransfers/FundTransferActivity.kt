/*
 * Sends money from the logged-in user to a recipient given either by a typed mobile number or by a
 * UserListModel passed in the intent. onCreate picks the input mode, the button validates and
 * chooses the destination mobile, and fundTransfer starts the request tagged FUND_TRANSFER. The
 * callback shows a dialog with the server's message that cannot be cancelled. On success the
 * dialog adds the closing balance from the reply, and its OK button closes the screen.
 */
package com.obrirel.jainmoneypay.activities_fundtransfers

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.models.UserListModel
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs

import kotlinx.android.synthetic.main.activity_fund_transfer.*

import org.json.JSONObject

/**
 * Moves money from the logged-in user's wallet to another user's. Opened from Home (mobile typed)
 * or from the user list with the recipient under "userListModel".
 */
class FundTransferActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
    private val FUND_TRANSFER = "FUND_TRANSFER"
    lateinit var userModel: UserModel
    /**
     * Null means the mobile field is used; non-null means the recipient came from the list and the
     * field is hidden.
     */
    var userListModel: UserListModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fund_transfer)
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this@FundTransferActivity))
        custToolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener { onBackPressed() }
        userModel =
            Gson().fromJson(AppPrefs.getStringPref("userModel", this@FundTransferActivity), UserModel::class.java)

        // The cast is to a nullable type, so a missing extra leaves this null instead of throwing.
        userListModel = intent.getSerializableExtra("userListModel") as UserListModel?
        if (userListModel != null) {
            // The recipient comes from the list: show it instead of asking for the mobile.
            tvTransferTo.text = "Transfer to - " + userListModel!!.cus_name + " (" + userListModel!!.cus_mobile + ")"
            tvTransferTo.visibility = View.VISIBLE
            etTransferMobile.visibility = View.GONE
        }

        btnTransferFunds.setOnClickListener {
            // The mobile check is skipped when a list recipient exists, because the hidden field
            // stays empty.
            if (userListModel == null && !AppCommonMethods.checkForMobile(etTransferMobile)) {
                etTransferMobile.requestFocus()
                etTransferMobile.setError("Please Enter Valid Mobile")
            } else if (etTransferAmount.text.toString().length == 0) {
                etTransferAmount.requestFocus()
                etTransferAmount.setError("Invalid Amount")
            } else {
                // With a list recipient, its cus_mobile is sent and anything in the hidden field
                // is ignored.
                val to_mobile =
                    if (userListModel != null) userListModel!!.cus_mobile else etTransferMobile.text.toString()
                fundTransfer(to_mobile, etTransferAmount.text.toString())
            }
        }
    }

    private fun fundTransfer(to_mobile: String?, amount: String) {
        if (AppCommonMethods(this@FundTransferActivity).isNetworkAvailable()) {
            // The bar is shown only once the network check has passed, so the offline branch needs
            // no reset.
            progress_bar.visibility = View.VISIBLE
            AppApiCalls(this@FundTransferActivity, FUND_TRANSFER, this).fundTransfer(
                userModel.cus_id, to_mobile, amount,
                AppPrefs.getStringPref("deviceId", this@FundTransferActivity).toString(),
                AppPrefs.getStringPref("deviceName", this@FundTransferActivity).toString(),
                userModel.cus_pin, userModel.cus_pass, userModel.cus_mobile, userModel.cus_type
            )
        } else {
            Toast.makeText(this@FundTransferActivity, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag == FUND_TRANSFER) {
            Log.e(FUND_TRANSFER, result)
            progress_bar.visibility = View.INVISIBLE
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            val message = jsonObject.getString("message")
            // On success the reply must carry a "result" array whose first object has "txn_clbal";
            // getJSONArray and getJSONObject(0) throw if it is missing or empty.
            if (status.contains("true")) {
                val txn_clbal = jsonObject.getJSONArray("result").getJSONObject(0).getString("txn_clbal")
                // For example, a message "Transfer done" with txn_clbal "450.00" shows as
                // "Transfer done", then on a new line "Available Balance: " followed by the rupee
                // sign and "450.00".
                showResultDialog(message + "\nAvailable Balance: \u20B9" + txn_clbal, true)
            } else {
                showResultDialog(message, false)
            }
        }
    }

    /**
     * success decides whether OK closes the screen; after a failure the dialog closes but the form
     * stays for another try.
     */
    private fun showResultDialog(message: String, success: Boolean) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Transfer Status")
        builder.setMessage(message)
        // Back and outside taps cannot dismiss it, so OK is the only way out and the only place
        // finish can run.
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialog, id ->
            dialog.cancel()
            // After a transfer the screen closes; Home shows the new balance when it reloads.
            if (success) finish()
        }
        builder.create().show()
    }
}
