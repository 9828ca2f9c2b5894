/*
 * Runs a prepaid mobile recharge screen: on start it loads the saved user, fetches the operator
 * list, and lets the user pick an operator from a bottom sheet and optionally an amount from an
 * offers sheet. Every server request goes through AppApiCalls with a flag string, and every reply
 * comes back to onAPICallCompleteListner, which branches on that flag. A recharge follows a fixed
 * chain: field checks, a confirm dialog, a PIN dialog, PIN check, duplicate-recharge check, then
 * the recharge call. The operator code chosen in the sheet and the text in the number and amount
 * fields are read again at later steps of that chain.
 */
package com.obrirel.jainmoneypay.activities_recharges

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.activities_reports.RechargeHistoryActivity
import com.obrirel.jainmoneypay.models.MobileRechargeModal
import com.obrirel.jainmoneypay.models.OfferSModel
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.network_calls.AppApiUrl
import com.obrirel.jainmoneypay.recyclerview_adapters.OfferDetailsAdapter
import com.obrirel.jainmoneypay.recyclerview_adapters.OperatorListAdapter
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs
import com.obrirel.jainmoneypay.utils.toast

import kotlinx.android.synthetic.main.activity_mobile_prepaid.*
import kotlinx.android.synthetic.main.layout_dialog_confirmpin.*
import kotlinx.android.synthetic.main.layout_dialog_offers.view.*
import kotlinx.android.synthetic.main.layout_list_bottomsheet.view.*

import org.json.JSONObject

/**
 * Acts as the callback for API replies and for both adapters' selection events, so a reply or a
 * tapped row lands in a method of this class.
 */
class MobilePrepaidActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener,
    OperatorListAdapter.ListAdapterListener, OfferDetailsAdapter.ListAdapterListener {

    lateinit var operatorAdapter: OperatorListAdapter
    lateinit var offerDetailsAdapter: OfferDetailsAdapter
    lateinit var userModel: UserModel
    lateinit var dialog: Dialog
    var bottomSheetDialog: BottomSheetDialog? = null
    var bottomSheetDialogOffers: BottomSheetDialog? = null
    /**
     * Filled by the OPERATORS_API reply and handed by reference to each new OperatorListAdapter
     * that ShowBottomSheet creates.
     */
    var mobileRechargeModalArrayList = ArrayList<MobileRechargeModal>()
    /**
     * Cleared and refilled on each MOBILEOFFERS_API reply, then shown through OfferDetailsAdapter.
     */
    var offersModalArrayList = ArrayList<OfferSModel>()
    /**
     * These flag strings are passed to AppApiCalls with each request and compared in
     * onAPICallCompleteListner to tell the replies apart.
     */
    private val OPERATORS_API = "OPERATORS_API"
    private val MOBILEOFFERS_API = "MOBILEOFFERS_API"
    private val CHECKSAMERECHARGE_API = "CHECKSAMERECHARGE_API"
    private val CONFIRMPIN_API = "CONFIRMPIN_API"
    /**
     * Set only when an operator row is tapped, and read when the recharge request is built, so an
     * operator must have been picked before that request.
     */
    private lateinit var operator_code: String
    private lateinit var opName: String
    /**
     * Holds the value read in onCreate and is sent only with the recharge request; the other
     * requests send the stored "deviceId" and "deviceName" preferences instead.
     */
    var deviceId: String = ""
    var deviceNameDet: String? = ""
    private val RECHARGE_API = "RECHARGE_API"
    lateinit var dialogBuilder: AlertDialog
    lateinit var dialogBuilderScratch: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.black, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decor: View = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_mobile_prepaid)
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme",this))
        val toolbar=findViewById<Toolbar>(R.id.custToolbar)
        toolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener {
            onBackPressed()
        }


        // Expects a UserModel in JSON under "userModel" in preferences; its pin, pass, mobile and
        // type fields go with every request on this screen.
        userModel = Gson().fromJson<UserModel>(AppPrefs.getStringPref("userModel", this), UserModel::class.java)
        // Requests the operator list at once, so the operator sheet has rows once the reply
        // arrives.
        operatorApi("mobile",AppPrefs.getStringPref("deviceId",this).toString(),AppPrefs.getStringPref("deviceName",this).toString(),userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)

        tvOperatorNameRec.setOnClickListener {
            ShowBottomSheet()
        }

        // The ANDROID_ID key is read from the content resolver here, and the result is used only
        // as the device id of the recharge request.
        deviceId = android.provider.Settings.System.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
        Log.e("DEVICE ID","" + deviceId)

        deviceNameDet = getDeviceName()
        Log.e("DEVICE Name","" + deviceNameDet)

        tvBrowsePlans.setOnClickListener {
            // Checks run in order and stop at the first failure, so only one field shows an error
            // at a time.
            if (!AppCommonMethods.checkForMobile(etPrepaidMobileNumber)) {
                etPrepaidMobileNumber.requestFocus()
                etPrepaidMobileNumber.setError("Invalid Mobile")
            } else if (tvOperatorNameRec.text.toString().isEmpty()) {
                tvOperatorNameRec.requestFocus()
                tvOperatorNameRec.setError("Invalid Operator")
            } else {
                // Sends the operator name shown in the text view, not operator_code, as the
                // operator for the offers lookup.
                offersApi(etPrepaidMobileNumber.text.toString(),tvOperatorNameRec.text.toString(),AppPrefs.getStringPref("deviceId",this).toString(),AppPrefs.getStringPref("deviceName",this).toString(),userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)
            }
        }

        btnRecharge.setOnClickListener {
            if (!AppCommonMethods.checkForMobile(etPrepaidMobileNumber)) {
                etPrepaidMobileNumber.requestFocus()
                etPrepaidMobileNumber.setError("Invalid Mobile")
            } else if (etAmount.text.toString().isEmpty()) {
                etAmount.requestFocus()
                etAmount.setError("Invalid Amount")
            } else if (tvOperatorNameRec.text.toString().isEmpty()) {
                tvOperatorNameRec.requestFocus()
                tvOperatorNameRec.setError("Invalid Operator")
            } else {
                // Passing the checks only opens the confirm dialog; no request is sent until the
                // PIN step succeeds.
                showConfirmPaymentDialog()
            }
        }

    }

    /**
     * All five request methods share this pattern: show the progress bar, and if no network is
     * found hide it again and toast, otherwise leave it visible until the reply branch hides it.
     */
    private fun operatorApi(operator_type: String, deviceId: String, deviceName: String, pin: String, pass: String, cus_mobile: String, cus_type: String) {
        progress_bar.setVisibility(View.VISIBLE)
        if (AppCommonMethods(this@MobilePrepaidActivity).isNetworkAvailable()) {
            AppApiCalls(this@MobilePrepaidActivity, OPERATORS_API, this@MobilePrepaidActivity).operatornames(operator_type,deviceId, deviceName, pin, pass, cus_mobile, cus_type)
        } else {
            progress_bar.setVisibility(View.INVISIBLE)
            Toast.makeText(this@MobilePrepaidActivity, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmPinApi(mobile: String, pin: String, deviceId: String, deviceName: String, pass: String, cus_mobile: String, cus_type: String) {
        progress_bar.setVisibility(View.VISIBLE)
        if (AppCommonMethods(this@MobilePrepaidActivity).isNetworkAvailable()) {
            AppApiCalls(this@MobilePrepaidActivity, CONFIRMPIN_API, this@MobilePrepaidActivity).confirmPin(mobile,pin,deviceId,deviceName,pass,cus_mobile,cus_type)
        } else {
            progress_bar.setVisibility(View.INVISIBLE)
            Toast.makeText(this@MobilePrepaidActivity, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun checkIfSameRecharge(cus_id: String, mobile: String, amount: String, deviceId: String, deviceName: String, pin: String, pass: String, cus_mobile: String, cus_type: String) {
        progress_bar.setVisibility(View.VISIBLE)
        if (AppCommonMethods(this@MobilePrepaidActivity).isNetworkAvailable()) {
            AppApiCalls(this@MobilePrepaidActivity, CHECKSAMERECHARGE_API, this@MobilePrepaidActivity).checkSameRecharge(cus_id,mobile,amount,deviceId,deviceName,pin, pass, cus_mobile, cus_type)
        } else {
            progress_bar.setVisibility(View.INVISIBLE)
            Toast.makeText(this@MobilePrepaidActivity, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun rechargeAPi(cus_id: String, mobile: String, amount: String, operator: String, cus_type: String, deviceId: String, deviceNameDet: String, pin: String, pass: String, cus_mobile: String) {
        progress_bar.setVisibility(View.VISIBLE)
        if (AppCommonMethods(this@MobilePrepaidActivity).isNetworkAvailable()) {
            AppApiCalls(this@MobilePrepaidActivity, RECHARGE_API, this@MobilePrepaidActivity).mobileRecharge(cus_id,mobile,amount,operator,cus_type,deviceId,deviceNameDet,pin,pass,cus_mobile)
        } else {
            progress_bar.setVisibility(View.INVISIBLE)
            Toast.makeText(this@MobilePrepaidActivity, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun offersApi(mobile: String, operator: String, deviceId: String, deviceName: String, pin: String, pass: String, cus_mobile: String, cus_type: String) {
        progress_bar.setVisibility(View.VISIBLE)
        if (AppCommonMethods(this@MobilePrepaidActivity).isNetworkAvailable()) {
            AppApiCalls(this@MobilePrepaidActivity, MOBILEOFFERS_API, this@MobilePrepaidActivity).mobileOffers(mobile,operator,deviceId,deviceName,pin, pass, cus_mobile, cus_type)
        } else {
            progress_bar.setVisibility(View.INVISIBLE)
            Toast.makeText(this@MobilePrepaidActivity, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * If the reply is not valid JSON or lacks a key read here, the org.json calls throw, so each
     * branch assumes the server's reply shape.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {

        if (flag == OPERATORS_API) {
            Log.e("OPERATORS_API", result)
            val jsonObject= JSONObject(result)
            val respStatus = jsonObject.getString("status")
            Log.e("status", respStatus)
            // Each branch treats any status text containing "true" as success; for example "true"
            // passes and "false" does not.
            if (respStatus.contains("true")) {
                progress_bar.setVisibility(View.INVISIBLE)
                val operatorsJsonArray=jsonObject.getJSONArray("result")
                val arrayLength= operatorsJsonArray.length()
                // Each operator object is mapped to MobileRechargeModal through Gson and added to
                // the list, and the entry's "operatorname" is logged.
                for (i in 0 until arrayLength) {
                    val operatorsJsonObj = operatorsJsonArray.getJSONObject(i)
                    Log.e("operator_name ",operatorsJsonObj.getString("operatorname"))
                    val mobileRechargeModal = Gson().fromJson<MobileRechargeModal>(operatorsJsonObj.toString(), MobileRechargeModal::class.java)
                    mobileRechargeModalArrayList.add(mobileRechargeModal)
                }
            } else {
                progress_bar.setVisibility(View.INVISIBLE)
            }
        } else if (flag == CHECKSAMERECHARGE_API) {
            Log.e("CHECKSAMERECHARGE_API", result)
            val jsonObject= JSONObject(result)
            val respStatus = jsonObject.getString("status")
            Log.e("status", respStatus)
            // "true" means the same recharge was already made: warn instead of recharging
            if (respStatus.contains("true")) {
                val message: String = jsonObject.getString("result")
                progress_bar.setVisibility(View.INVISIBLE)
                showFailedRechargeDialog(message)
            } else {
                progress_bar.setVisibility(View.INVISIBLE)
                // Reached when the duplicate check does not report "true"; the amount and number
                // are read from the fields again, so they must still hold what the user confirmed.
                rechargeAPi(userModel.cus_id, etPrepaidMobileNumber.text.toString(), etAmount.text.toString(),operator_code,userModel.cus_type, deviceId,deviceNameDet.toString(),userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile)
            }
        } else if (flag == CONFIRMPIN_API) {
            Log.e("CONFIRMPIN_API", result)
            val jsonObject= JSONObject(result)
            val respStatus = jsonObject.getString("status")
            val message = jsonObject.getString("message")
            Log.e("status", respStatus)
            Log.e("message", message)
            if (respStatus.contains("true")) {
                progress_bar.setVisibility(View.INVISIBLE)
                // A correct PIN moves the chain on to the duplicate-recharge check using the
                // current field values.
                checkIfSameRecharge(userModel.cus_id, etPrepaidMobileNumber.text.toString(), etAmount.text.toString(),AppPrefs.getStringPref("deviceId",this).toString(),AppPrefs.getStringPref("deviceName",this).toString(),userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)
                dialog.dismiss()
            } else {
                progress_bar.setVisibility(View.INVISIBLE)
                toast(message)
                dialog.dismiss()
            }
        } else if (flag == RECHARGE_API) {
            Log.e("RECHARGE_API", result)
            val jsonObject= JSONObject(result)
            val respStatus = jsonObject.getString("status")
            Log.e("status", respStatus)
            // On success the message comes from "mess" inside "result"; otherwise from the
            // top-level "message". Either way the same status dialog is shown.
            if (respStatus.contains("true")) {
                val resultObject=jsonObject.getJSONObject("result")
                progress_bar.setVisibility(View.INVISIBLE)
                showSuccessRechargeDialog(resultObject.getString("mess"))

            } else {
                progress_bar.setVisibility(View.INVISIBLE)
                showSuccessRechargeDialog(jsonObject.getString("message"))
            }
        } else if (flag == MOBILEOFFERS_API) {
            Log.e("MOBILEOFFERS_API", result)
            val jsonObject= JSONObject(result)
            val respStatus = jsonObject.getString("status")
            Log.e("status", respStatus)
            if (respStatus.contains("true")) {
                progress_bar.setVisibility(View.INVISIBLE)
                val resultObject=jsonObject.getJSONObject("result")
                val recordsArray=resultObject.getJSONArray("records")
                // Clearing first keeps a repeated plan lookup from adding the old offers to the
                // new ones.
                offersModalArrayList.clear()
                for (i in 0 until recordsArray.length()) {

                    val obj = recordsArray.getJSONObject(i)
                    Log.e("price",obj.getString("rs"))
                    val offerSModel = Gson().fromJson<OfferSModel>(obj.toString(), OfferSModel::class.java)
                    offersModalArrayList.add(offerSModel)
                }

                // The sheet opens only on a successful reply; on failure the progress bar is
                // hidden and nothing is shown.
                ShowBottomSheetOffers()

            } else {
                progress_bar.setVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * Shown when the server reports the same recharge; OK empties the number, amount and operator
     * name, so the next attempt must pick an operator again.
     */
    private fun showFailedRechargeDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Attention!")
        builder.setMessage(message)
        builder.setCancelable(true)

        builder.setPositiveButton(
            "OK"
        ) { dialog, id ->
            etPrepaidMobileNumber.setText("")
            etAmount.setText("")
            tvOperatorNameRec.setText("")
            dialog.cancel()
        }

        val alert = builder.create()
        alert.show()
    }

    private fun showConfirmPaymentDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Attention!")
        builder.setMessage("Do you want to Proceed Recharge for " + etPrepaidMobileNumber.text.toString() + "?")
        builder.setCancelable(true)

        // OK opens the PIN dialog, the next step of the chain; CANCEL just closes this dialog.
        builder.setPositiveButton(
            "OK"
        ) { dialog, id ->
            confirmPin()
            dialog.cancel()
        }

        builder.setNegativeButton(
            "CANCEL"
        ) { dialog, id -> dialog.cancel() }
        val alert = builder.create()
        alert.show()
    }

    private fun showSuccessRechargeDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Request Status")
        builder.setMessage("" + message)
        // Not cancelable, so the screen can be left only through OK, which opens the recharge
        // history and finishes this activity.
        builder.setCancelable(false)

        builder.setPositiveButton(
            "OK"
        ) { dialog, id ->
            etPrepaidMobileNumber.setText("")
            etAmount.setText("")
            tvOperatorNameRec.setText("")
            dialog.cancel()
            val intent= Intent(this, RechargeHistoryActivity::class.java)
            startActivity(intent)
            finish()
        }

        val alert = builder.create()
        alert.show()
    }

    /**
     * The two onClickAtOKButton overloads serve the two adapter listener interfaces and differ
     * only by the type of the tapped item.
     */
    override fun onClickAtOKButton(item: MobileRechargeModal?) {
        if (item != null) {
            tvOperatorNameRec.text = item.operatorname
            // Expects opcodenew and operatorname to be non-null; both are trimmed, and the code is
            // kept for the recharge request.
            operator_code=item.opcodenew!!.trim()
            opName=item.operatorname!!.trim()
            // The logo address is IMAGE_URL followed by the item's operator_image value.
            Glide.with(this)
                .load(AppApiUrl.IMAGE_URL +item.operator_image)
                .into(ivOperatorImg)
            bottomSheetDialog!!.dismiss()
        }
    }

    override fun onClickAtOKButton(item: OfferSModel?) {

        if (item != null) {
            // Puts the offer's "rs" value into the amount field, so the user can still edit it
            // before recharging.
            etAmount.setText(item.rs)
            bottomSheetDialogOffers!!.dismiss()
        }
    }

    /**
     * Builds a new sheet and adapter on every tap, reusing the shared operator list, and keeps the
     * dialog so onClickAtOKButton can dismiss it.
     */
    private fun ShowBottomSheet() {
        val view = layoutInflater.inflate(R.layout.layout_list_bottomsheet, null)
        view.rvspinner.layoutManager = LinearLayoutManager(this)
        operatorAdapter = OperatorListAdapter(view.rvspinner.context, mobileRechargeModalArrayList, this)
        view.rvspinner.adapter = operatorAdapter

        bottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialog!!.setContentView(view)
        val behavior = BottomSheetBehavior.from(view.parent as View)
        // peekHeight is in pixels, so the visible part of the sheet differs from device to device.
        behavior.peekHeight = 600
        bottomSheetDialog!!.show()

    }

    /**
     * Kept in bottomSheetDialogOffers so both the close icon and a tapped offer can dismiss it; a
     * peek of 1000 pixels shows more rows than the operator sheet.
     */
    private fun ShowBottomSheetOffers() {
        val view = layoutInflater.inflate(R.layout.layout_dialog_offers, null)
        view.rvOffers.layoutManager = LinearLayoutManager(this)
        offerDetailsAdapter = OfferDetailsAdapter(view.rvOffers.context, offersModalArrayList, this)
        view.rvOffers.adapter = offerDetailsAdapter

        view.ivCloseTab.setOnClickListener {
            bottomSheetDialogOffers!!.dismiss()
        }

        bottomSheetDialogOffers = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialogOffers!!.setContentView(view)
        val behavior = BottomSheetBehavior.from(view.parent as View)
        behavior.peekHeight = 1000
        bottomSheetDialogOffers!!.show()

    }

    fun confirmPin() {

        // Replaces the dialog field each time; the CONFIRMPIN_API branch dismisses whatever dialog
        // this field holds when the reply arrives.
        dialog = Dialog(this, R.style.ThemeOverlay_MaterialComponents_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.layout_dialog_confirmpin)
        dialog.findViewById<EditText>(R.id.etPin).requestFocus()
        dialog.tvDialogCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.window!!.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.tvConfirmPin.setOnClickListener {
            if (dialog.etPin.text.toString().isEmpty()) {
                dialog.etPin.requestFocus()
                dialog.etPin.setError("Please Enter Pin")
            } else {
                // Sends the user's mobile number with the typed PIN, plus the stored device
                // preferences and the saved password and type, to be checked by the server.
                confirmPinApi(userModel.cus_mobile,dialog.etPin.text.toString(),AppPrefs.getStringPref("deviceId",this).toString(),AppPrefs.getStringPref("deviceName",this).toString(),userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)
                dialog.dismiss()

            }
        }
        dialog.show();

    }


    /**
     * Avoids repeating the maker's name: for manufacturer "abc", model "abc 7" returns "abc 7" and
     * model "z9" returns "abc z9"; startsWith is case-sensitive.
     */
    fun getDeviceName():String{
        val manufacturer=Build.MANUFACTURER
        val model=Build.MODEL

        return if (model.startsWith(manufacturer))
        {
            model
        }
        else
        {
            "$manufacturer $model"
        }
    }
}
