package com.obrirel.jainmoneypay.activity_upi

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs
import com.obrirel.jainmoneypay.utils.toast

import kotlinx.android.synthetic.main.activity_upi_payment.*

import org.json.JSONObject

/** Adds money to the wallet: pays through an installed UPI app, then asks the server to credit it. */
class UpiPaymentActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
    /**
     * This flag is passed to AppApiCalls and echoed back, so the listener knows the reply belongs
     * to the credit request.
     */
    private val ADD_MONEY = "ADD_MONEY"
    private val UPI_PAYMENT = 0
    lateinit var userModel: UserModel
    /**
     * Holds the typed amount from the Pay tap until the UPI reply, so the credit request asks for
     * the amount that was paid.
     */
    var amount = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upi_payment)
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this@UpiPaymentActivity))
        custToolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener { onBackPressed() }
        userModel = Gson().fromJson(AppPrefs.getStringPref("userModel", this@UpiPaymentActivity), UserModel::class.java)

        btnPay.setOnClickListener {
            if ((etAmount.text.toString().toDoubleOrNull() ?: 0.0) <= 0.0) {
                etAmount.requestFocus()
                etAmount.setError("Invalid Amount")
            } else {
                // The text is sent as typed, so "150.50" goes out unchanged rather than as the
                // parsed double.
                amount = etAmount.text.toString()
                payUsingUpi(amount)
            }
        }
    }

    private fun payUsingUpi(amount: String) {
        // pa, pn, am, cu and tn are the UPI link's payee address, payee name, amount, currency and
        // note. appendQueryParameter encodes each value.
        val uri = Uri.parse("upi://pay").buildUpon()
            .appendQueryParameter("pa", getString(R.string.reports_upi_payee_address))
            .appendQueryParameter("pn", getString(R.string.reports_upi_payee_name))
            .appendQueryParameter("am", amount)
            .appendQueryParameter("cu", "INR")
            .appendQueryParameter("tn", getString(R.string.reports_upi_note))
            .build()
        val upiPayIntent = Intent(Intent.ACTION_VIEW, uri)
        // If no app can open the link, the user gets a message and nothing is launched.
        if (packageManager.queryIntentActivities(upiPayIntent, 0).isEmpty()) {
            toast("No UPI app found, please install one to continue")
        } else {
            startActivityForResult(Intent.createChooser(upiPayIntent, "Pay with"), UPI_PAYMENT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != UPI_PAYMENT) return
        // The UPI app replies e.g. "txnId=..&responseCode=00&Status=SUCCESS&txnRef=.."
        val response = data?.getStringExtra("response")
        Log.e("UPI", "" + response)
        // A missing intent or a missing "response" extra both count as cancelled.
        if (response == null) {
            tvPaymentStatus.text = "Payment cancelled"
            return
        }
        var status = ""
        var txnId = ""
        // Each pair splits at its first "=", keys match without regard to case, and a repeated key
        // keeps its last value. So "txnId=AB1&Status=SUCCESS" gives status SUCCESS and txnId AB1.
        for (pair in response.split("&")) {
            val key = pair.substringBefore("=")
            if (key.equals("Status", true)) status = pair.substringAfter("=")
            if (key.equals("txnId", true)) txnId = pair.substringAfter("=")
        }
        // Both values are needed. "Status=SUCCESS" with no txnId falls through to "Payment
        // failed", because status is not empty.
        if (status.equals("SUCCESS", true) && txnId.isNotEmpty()) {
            addMoney(userModel.cus_id, amount, txnId,
                AppPrefs.getStringPref("deviceId", this@UpiPaymentActivity).toString(),
                AppPrefs.getStringPref("deviceName", this@UpiPaymentActivity).toString(),
                userModel.cus_pin, userModel.cus_pass, userModel.cus_mobile, userModel.cus_type)
        } else if (status.isEmpty()) {
            tvPaymentStatus.text = "Payment cancelled"
        } else {
            tvPaymentStatus.text = "Payment failed"
        }
    }

    /**
     * The spinner is shown first and hidden here only when offline. Otherwise the reply handler
     * hides it.
     */
    private fun addMoney(cus_id: String, amount: String, txnId: String, deviceId: String, deviceName: String, pin: String, pass: String, cus_mobile: String, cus_type: String) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this@UpiPaymentActivity).isNetworkAvailable()) {
            AppApiCalls(this@UpiPaymentActivity, ADD_MONEY, this).addMoney(cus_id, amount, txnId, deviceId, deviceName, pin, pass, cus_mobile, cus_type)
        } else {
            progress_bar.visibility = View.INVISIBLE
            AppCommonMethods.onSNACK(rl_main, "No Internet Connection")
        }
    }

    /**
     * result is always JSON with a status. When the server cannot be reached, AppApiCalls supplies
     * a false reply, and its message lands in tvPaymentStatus.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag == ADD_MONEY) {
            Log.e(ADD_MONEY, result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            progress_bar.visibility = View.INVISIBLE
            tvPaymentStatus.text = jsonObject.getString("message")
            if (status.contains("true")) {
                // The new balance comes from the first element of result. The amount box is
                // cleared only on success, so after a failure the typed amount stays.
                val txn_clbal = jsonObject.getJSONArray("result").getJSONObject(0).getString("txn_clbal")
                tvWalletBalance.text = "${getString(R.string.Rs)}$txn_clbal"
                etAmount.setText("")
            }
        }
    }
}
