/*
 * Lets a distributor or retailer request funds from the account above them and shows their wallet
 * balance. onCreate reads the saved user model from AppPrefs and starts a balance call right away.
 * It then sets the request target from the stored user_type and wires the button that validates
 * the form and sends the request. Every AppApiCalls instance is given a flag string, and responses
 * come back through onAPICallCompleteListner, where the flag selects the branch that parses the
 * JSON. The progress bar is shown before each call and hidden on every response or offline path.
 */
package com.obrirel.jainmoneypay.activities_fundtransfers

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.models.UserDayBookModel
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs

import kotlinx.android.synthetic.main.activity_request_funds.*

import org.json.JSONObject

class RequestFundsActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
	/**
	 * These flags are handed to AppApiCalls and returned as the callback's flag argument, which is
	 * how responses are told apart.
	 */
	private val FUNDREQUEST = "FUNDREQUEST"
	private val CHECKSAMEFUNDREQ = "CHECKSAMEFUNDREQ"
	private val GET_BALANCE = "GET_BALANCE"
	lateinit var userModel: UserModel
	lateinit var userDayBook: UserDayBookModel
	/**
	 * This stays empty unless user_type is "distributor" or "retailer", and while it is empty the
	 * request button does nothing.
	 */
	var req_to = ""
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Status bar styling
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for statusBarColor to take effect.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.statusBarColor = resources.getColor(R.color.black, theme)
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
		}
		setContentView(R.layout.activity_request_funds)
		// The stored "theme" int is used directly as a drawable or color resource id.
		rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this@RequestFundsActivity))
		custToolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener { v -> onBackPressed() }
		userModel =
			Gson().fromJson(AppPrefs.getStringPref("userModel", this@RequestFundsActivity), UserModel::class.java)
		var cus_id: String = userModel.cus_id
		var deviceId: String = AppPrefs.getStringPref("deviceId", this@RequestFundsActivity).toString()
		var deviceName: String = AppPrefs.getStringPref("deviceName", this@RequestFundsActivity).toString()
		var pin: String = userModel.cus_pin
		var pass: String = userModel.cus_pass
		var cus_mobile: String = userModel.cus_mobile
		var cus_type: String = userModel.cus_type
		// The balance response arrives asynchronously in the GET_BALANCE branch of the callback.
		getWalletBalance(cus_id, deviceId, deviceName, pin, pass, cus_mobile, cus_type)
		// A distributor's target is "master" and a retailer's is "distributor", so the header
		// reads, for example, "Request Funds to - MASTER".
		if (AppPrefs.getStringPref("user_type", this@RequestFundsActivity) == "distributor") {
			tvRequestMoneyTo.setText("Request Funds to - " + "Master".toUpperCase())
			req_to = "master"
		} else if (AppPrefs.getStringPref("user_type", this@RequestFundsActivity) == "retailer") {
			tvRequestMoneyTo.setText("Request Funds to - " + "Distributor".toUpperCase())
			req_to = "distributor"
		}
		btnRequestMoney.setOnClickListener {
			// The reference number is checked before the amount, and only empty text is rejected,
			// so "0" passes. The first empty field gets focus and an error, and nothing is sent.
			if (req_to.length != 0) {
				if (etRefNumber.text.toString().length == 0) {
					etRefNumber.requestFocus()
					etRefNumber.setError("Invalid Reference Number")
				} else {
					if (etRequestAmount.text.toString().length == 0) {
						etRequestAmount.requestFocus()
						etRequestAmount.setError("Invalid Amount")
					} else {
						// The device id and name are read from prefs again at click time, and the
						// payment mode is always "bank".
						fundReqeuest(
							userModel.cus_id,
							req_to,
							etRequestAmount.text.toString(),
							"bank",
							etRefNumber.text.toString(),
							AppPrefs.getStringPref("deviceId", this@RequestFundsActivity).toString(),
							AppPrefs.getStringPref("deviceName", this@RequestFundsActivity).toString(),
							userModel.cus_pin,
							userModel.cus_pass,
							userModel.cus_mobile,
							userModel.cus_type)
					}
				}
			}
		}
	}

	private fun getWalletBalance(
		cus_id: String,
		deviceId: String,
		deviceName: String,
		pin: String,
		pass: String,
		cus_mobile: String,
		cus_type: String,
	) {
		// The bar is shown before the connectivity check, so the offline branch has to hide it
		// again.
		progress_bar.visibility = (View.VISIBLE)
		if (AppCommonMethods(this).isNetworkAvailable()) {
			AppApiCalls(this@RequestFundsActivity, GET_BALANCE, this).getWalletBalance(cus_id, deviceId, deviceName, pin, pass, cus_mobile, cus_type)
		} else {
			progress_bar.visibility = (View.INVISIBLE)
			AppCommonMethods.onSNACK(rl_main, "No Internet Connection")
		}
	}


	private fun fundReqeuest(cus_id: String,
							 req_to: String,
							 amount: String,
							 bank:String,
							 refrenceNumber: String,
							 deviceId: String,
							 deviceName: String,
							 pin: String,
							 pass: String,
							 cus_mobile: String,
							 cus_type: String) {
		progress_bar.visibility = (View.VISIBLE)
		if (AppCommonMethods(this@RequestFundsActivity).isNetworkAvailable()) {
			AppApiCalls(this@RequestFundsActivity, FUNDREQUEST, this).fundRequestApi(
				cus_id,
				req_to,
				amount,
				bank,
				refrenceNumber,
				deviceId,
				deviceName,
				pin,
				pass,
				cus_mobile,
				cus_type
			)
		} else {
			progress_bar.visibility = (View.INVISIBLE)
			Toast.makeText(this@RequestFundsActivity, "Internet Error", Toast.LENGTH_SHORT).show()
		}
	}

	/**
	 * Each branch expects a JSON body with a string "status". contains("true") matches "true"
	 * anywhere in that value. A body that is not JSON, or has no status, makes JSONObject or
	 * getString throw a JSONException, which is not caught here.
	 */
	override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
		if (flag == CHECKSAMEFUNDREQ) {
			Log.e(CHECKSAMEFUNDREQ, result)
			val jsonObject = JSONObject(result)
			val status: String = jsonObject.getString("status")
			Log.e("status", status)
			if (status.contains("true")) {
				progress_bar.visibility = (View.INVISIBLE)
				AppCommonMethods.onSNACK(rl_main, "Same Recharge")

			} else {
				progress_bar.visibility = (View.INVISIBLE)
			}
		}
		if (flag == FUNDREQUEST) {
			Log.e("RECHARGE_API", result)
			val jsonObject = JSONObject(result)
			val status: String = jsonObject.getString("status")
			Log.e("status", status)
			if (status.contains("true")) {
				progress_bar.visibility = (View.INVISIBLE)
				showSuccessRechargeDialog()
			} else {
				progress_bar.visibility = (View.INVISIBLE)
				showFailedRechargeDialog()
			}
		}
		if (flag == GET_BALANCE) {
			Log.e("GET_BALANCE", result)
			val jsonObject = JSONObject(result)
			val status: String = jsonObject.getString("status")
			Log.e("status", status)
			if (status.contains("true")) {
				progress_bar.visibility = (View.INVISIBLE)
				// Each element overwrites the balance text, so the last one wins. For example,
				// result [{"txn_clbal":"100"},{"txn_clbal":"250"}] shows ₹250, and an empty array
				// leaves the text unchanged.
				val jsonArray = jsonObject.getJSONArray("result")
				for (i in 0 until jsonArray.length()) {
					val obj = jsonArray.getJSONObject(i)
					var txn_clbal = obj.getString("txn_clbal")
					Log.e("txn_clbal ", txn_clbal)
					tvHomeWalletBalance.setText("\u20B9" + txn_clbal)
				}
			} else {
				progress_bar.visibility = (View.INVISIBLE)
				AppCommonMethods.onSNACK(rl_main, "Unable to get Wallet Balance")
			}
		}
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap, so OK is the only way out.
	 */
	private fun showSuccessRechargeDialog() {
		val builder: AlertDialog.Builder = AlertDialog.Builder(this)
		builder.setTitle("Request Status")
		builder.setMessage("Fund Requested Successfully")
		builder.setCancelable(false)


		// add the button
		builder.setPositiveButton(
			"OK"
		) { dialog, id ->
			etRequestAmount.setText("")
			etRefNumber.setText("")
			dialog.cancel()
			// After success the fields are cleared and onBackPressed leaves the screen.
			onBackPressed()
		}
		// Get the AlertDialog from create()
		val dialog: AlertDialog = builder.create()
		dialog.show()
	}

	/**
	 * On failure the fields are cleared, but the user stays on this screen to try again.
	 */
	private fun showFailedRechargeDialog() {
		val builder: AlertDialog.Builder = AlertDialog.Builder(this)
		builder.setTitle("Request Status")
		builder.setMessage("Fund Requested Failed")
		builder.setCancelable(false)


		// add the button
		builder.setPositiveButton(
			"OK"
		) { dialog, id ->
			etRequestAmount.setText("")
			etRefNumber.setText("")
			dialog.cancel()
		}
		// Get the AlertDialog from create()
		val dialog: AlertDialog = builder.create()
		dialog.show()
	}
}
