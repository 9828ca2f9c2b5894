/*
 * Shows the number, amount, operator and transaction id of the recharge passed in the intent. It
 * then sends a trimmed, non-empty reason with that transaction id and the logged-in user's stored
 * credentials. raiseDispute shows the progress bar and starts the RAISE_DISPUTE request, or shows
 * a snackbar when offline. The callback hides the bar, toasts the server's message and closes the
 * screen only when the status contains "true".
 */
package com.obrirel.jainmoneypay.activities_recharges

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.models.RecentRechargeHistoryModal
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs
import com.obrirel.jainmoneypay.utils.toast

import kotlinx.android.synthetic.main.activity_raise_dispute.*

import org.json.JSONObject

/** Raises a dispute on one recharge, handed over under "rechargeDetails". */
class RaiseDisputeActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
    private val RAISE_DISPUTE = "RAISE_DISPUTE"
    lateinit var userModel: UserModel
    lateinit var rechargeHistoryModal: RecentRechargeHistoryModal

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_raise_dispute)
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this@RaiseDisputeActivity))
        custToolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener { onBackPressed() }
        userModel = Gson().fromJson(AppPrefs.getStringPref("userModel", this@RaiseDisputeActivity), UserModel::class.java)

        // This cast is to a non-null type, so starting this screen without the "rechargeDetails"
        // extra throws here.
        rechargeHistoryModal = intent.getSerializableExtra("rechargeDetails") as RecentRechargeHistoryModal
        tvDisputeNumber.text = rechargeHistoryModal.mobileno
        // For example, an amount of "100" shows as the Rs string, a space, then "100".
        tvDisputeAmount.text = "${getString(R.string.Rs)} ${rechargeHistoryModal.amount}"
        tvDisputeOperator.text = rechargeHistoryModal.operatorname
        tvDisputeTxnId.text = rechargeHistoryModal.txn_id

        btnSubmitDispute.setOnClickListener {
            // The text is trimmed before the check, so a reason of only spaces is rejected, and
            // the same trimmed text is what gets sent.
            if (etDisputeReason.text.toString().trim().isEmpty()) {
                etDisputeReason.requestFocus()
                etDisputeReason.setError("Please enter a reason")
            } else {
                raiseDispute(
                    userModel.cus_id,
                    rechargeHistoryModal.txn_id.toString(),
                    etDisputeReason.text.toString().trim(),
                    AppPrefs.getStringPref("deviceId", this@RaiseDisputeActivity).toString(),
                    AppPrefs.getStringPref("deviceName", this@RaiseDisputeActivity).toString(),
                    userModel.cus_pin,
                    userModel.cus_pass,
                    userModel.cus_mobile,
                    userModel.cus_type
                )
            }
        }
    }

    private fun raiseDispute(cus_id: String, txn_id: String, reason: String, deviceId: String, deviceName: String, pin: String, pass: String, cus_mobile: String, cus_type: String) {
        // Offline feedback here is a snackbar on rl_main, where the recharge screens use a toast.
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this@RaiseDisputeActivity).isNetworkAvailable()) {
            AppApiCalls(this@RaiseDisputeActivity, RAISE_DISPUTE, this).raiseDispute(cus_id, txn_id, reason, deviceId, deviceName, pin, pass, cus_mobile, cus_type)
        } else {
            progress_bar.visibility = View.INVISIBLE
            AppCommonMethods.onSNACK(rl_main, "No Internet Connection")
        }
    }

    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag == RAISE_DISPUTE) {
            Log.e(RAISE_DISPUTE, result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            progress_bar.visibility = View.INVISIBLE
            toast(jsonObject.getString("message"))
            // On failure the screen stays open with the reason still typed, so the user can submit
            // again.
            if (status.contains("true")) {
                finish()
            }
        }
    }
}
