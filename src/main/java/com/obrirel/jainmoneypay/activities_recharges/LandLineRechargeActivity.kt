/*
 * Drives a landline recharge screen. On creation it fetches the landline operator list, and the
 * user picks an operator from a bottom sheet. The recharge button validates the form, then asks
 * for confirmation and opens a PIN dialog. A confirmed PIN triggers a duplicate-recharge check,
 * and a clean check triggers the recharge request. Every network reply comes back through one
 * callback that branches on a flag string, and its branches start the next request in the chain.
 * The operator list, the chosen operator_code, the PIN dialog and the stored userModel are shared
 * between these steps.
 */
package com.obrirel.jainmoneypay.activities_recharges

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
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

import kotlinx.android.synthetic.main.activity_land_line_recharge.*
import kotlinx.android.synthetic.main.layout_dialog_confirmpin.*
import kotlinx.android.synthetic.main.layout_dialog_offers.view.*
import kotlinx.android.synthetic.main.layout_list_bottomsheet.view.*

import org.json.JSONObject

/**
 * Serves as the callback target for AppApiCalls replies and for taps in both the operator list and
 * the offer list.
 */
class LandLineRechargeActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener,
    OperatorListAdapter.ListAdapterListener, OfferDetailsAdapter.ListAdapterListener {

    lateinit var dialogBuilder: AlertDialog
    lateinit var dialogBuilderScratch: AlertDialog
    /**
     * Both sheets stay null until they are first shown. The selection callbacks dismiss them with
     * !!, so a sheet must have been shown before its callback runs.
     */
    var bottomSheetDialog: BottomSheetDialog? = null
    var bottomSheetDialogOffers: BottomSheetDialog? = null

    lateinit var userModel: UserModel

    /**
     * Filled only by OPERATORS_API replies and appended to on each reply without being cleared.
     * The operator sheet shows whatever the list holds when it opens, even if that is nothing yet.
     */
    var mobileRechargeModalArrayList = ArrayList<MobileRechargeModal>()
    var offersModalArrayList = ArrayList<OfferSModel>()

    lateinit var operatorAdapter: OperatorListAdapter
    lateinit var offerDetailsAdapter: OfferDetailsAdapter

    /**
     * These flags go to AppApiCalls and come back in onAPICallCompleteListner, where exact string
     * equality picks the branch that handles the reply.
     */
    private val OPERATORS_API = "OPERATORS_API"
    private val MOBILEOFFERS_API = "MOBILEOFFERS_API"
    private val CHECKSAMERECHARGE_API = "CHECKSAMERECHARGE_API"
    private val RECHARGE_API = "RECHARGE_API"
    private val CONFIRMPIN_API = "CONFIRMPIN_API"
    /**
     * Set only when an operator is tapped in the sheet, and read when the recharge request is
     * built. Validation requires a non-empty operator label, and that label is set in the same
     * step as this field.
     */
    private lateinit var operator_code: String
    private var opName: String? = null
    /**
     * Read from ANDROID_ID in onCreate and used only by the final recharge request. The PIN and
     * duplicate-check requests read "deviceId" from prefs instead.
     */
    var deviceId: String = ""
    var deviceNameDet: String? = ""
    /**
     * Assigned each time confirmPin runs. The CONFIRMPIN_API branch dismisses it, so it must be
     * assigned before a PIN reply arrives.
     */
    lateinit var dialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 23 and above the status bar is painted black. On 21–22 the light-status-bar flag
        // is set instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setStatusBarColor(resources.getColor(R.color.black, theme))
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_land_line_recharge)
        // The saved "theme" int is used directly as a background resource id.
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this))
        custToolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener {
            onBackPressed()
        }
        // The stored user JSON supplies the pin, password, mobile, type and id sent with every
        // request.
        userModel = Gson().fromJson(
            AppPrefs.getStringPref("userModel", this),
            UserModel::class.java
        )
        // Starts the operator fetch right away, so the list is usually ready before the operator
        // label is tapped.
        operatorApi(
            "landline", AppPrefs.getStringPref("deviceId", this).toString(),
            AppPrefs.getStringPref("deviceName", this).toString(), userModel.cus_pin,
            userModel.cus_pass, userModel.cus_mobile, userModel.cus_type
        )
        tvOperatorNameRec.setOnClickListener {
            ShowBottomSheet()
        }
        this.deviceId = Settings.System.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
        Log.e("DEVICE ID", "" + this.deviceId)
        deviceNameDet = getDeviceName()
        Log.e("DEVICE Name", "" + deviceNameDet)
        // Fields are checked in the order number, amount, operator. The first empty one gets focus
        // and an error, and the confirmation dialog opens only when all three are non-empty. For
        // example, a filled number with an empty amount flags only the amount.
        btnRecharge.setOnClickListener {
            if (etLandlineNumber.text.toString().isEmpty()) {
                etLandlineNumber.requestFocus()
                etLandlineNumber.setError("Invalid Landline Number")
            } else if (etLandlineAmount.text.toString().isEmpty()) {
                etLandlineAmount.requestFocus()
                etLandlineAmount.setError("Invalid Amount")
            } else if (tvOperatorNameRec.text.toString().isEmpty()) {
                tvOperatorNameRec.requestFocus()
                tvOperatorNameRec.setError("Invalid Operator")
            } else {
                showConfirmPaymentDialog()
            }
        }
    }

    /**
     * Shows the progress bar and sends the request only when a network is available. The reply
     * then arrives in onAPICallCompleteListner under OPERATORS_API, which hides the bar. Without a
     * network the bar is hidden at once and a toast is shown. The other three request helpers
     * follow the same pattern.
     */
    private fun operatorApi(
        optType: String,
        deviceId: String,
        deviceName: String,
        pin: String,
        pass: String,
        cusMobile: String,
        cusType: String
    ) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, OPERATORS_API, this).operatornames(
                optType,
                deviceId,
                deviceName,
                pin,
                pass,
                cusMobile,
                cusType
            )
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the PIN typed in the dialog along with the stored credentials. A successful reply
     * leads to checkIfSameRecharge.
     */
    private fun confirmPinApi(
        mobile: String, pin: String, deviceId: String, deviceName: String, cus_pass: String,
        cus_mobile: String, cus_type: String
    ) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, CONFIRMPIN_API, this).confirmPin(
                mobile,
                pin,
                deviceId,
                deviceName,
                cus_pass,
                cus_mobile,
                cus_type
            )
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the server whether this number and amount match an existing recharge. The reply is
     * handled under CHECKSAMERECHARGE_API.
     */
    private fun checkIfSameRecharge(
        cusId: String,
        customerno: String,
        amount: String,
        deviceId: String,
        deviceName: String,
        pin: String,
        pass: String,
        cus_mobile: String, cus_type: String
    ) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, CHECKSAMERECHARGE_API, this).checkSameRecharge(
                cusId, customerno, amount, deviceId, deviceName, pin, pass, cus_mobile,
                cus_type
            )
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the final recharge using the operator_code chosen in the sheet. Its reply is shown in
     * the request-status dialog.
     */
    private fun rechargeAPi(
        cus_id: String, customerno: String, amount: String, operator: String, cus_type: String,
        deviceId: String, deviceName: String, pin: String, pass: String, cusMobile: String
    ) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, RECHARGE_API, this).mobileRecharge(
                cus_id, customerno, amount, operator, cus_type, deviceId,
                deviceName, pin, pass, cusMobile
            )
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The branches are separate ifs, and the flags differ, so one branch handles each reply. Every
     * branch parses result as a JSON object and treats any status string that contains "true",
     * such as "true", as success.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag.equals(OPERATORS_API)) {
            Log.e("OPERATORS_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE
                val jsonArray = jsonObject.getJSONArray("result")
                // Each record is parsed into a MobileRechargeModal and appended, so the sheet
                // lists the records in server order.
                for (i in 0 until jsonArray.length()) {
                    val record = jsonArray.getJSONObject(i)
                    val operator_name = record.getString("operatorname")
                    Log.e("operator_name ", operator_name)
                    val mobileRechargeModal = Gson().fromJson(
                        record.toString(),
                        MobileRechargeModal::class.java
                    )
                    mobileRechargeModalArrayList.add(mobileRechargeModal)
                }
            } else {
                progress_bar.visibility = View.INVISIBLE
            }
        }
        // The meaning is inverted here: a true status means a matching recharge exists. In that
        // case the server's result text is shown and the chain stops. Otherwise the recharge goes
        // ahead with the field values as they are now.
        if (flag.equals(CHECKSAMERECHARGE_API)) {
            Log.e("CHECKSAMERECHARGE_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            if (status.contains("true")) {
                //show dialog same recharge exists...
                var message = jsonObject.getString("result")
                progress_bar.visibility = View.INVISIBLE
                showFailedRechargeDialog(message)
            } else {
                //do normal
                rechargeAPi(
                    userModel.cus_id, etLandlineNumber.text.toString(),
                    etLandlineAmount.text.toString(), operator_code, userModel.cus_type, deviceId,
                    deviceNameDet.toString(), userModel.cus_pin, userModel.cus_pass,
                    userModel.cus_mobile
                )
            }
        }
        if (flag.equals(CONFIRMPIN_API)) {
            Log.e("CONFIRMPIN_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            val message = jsonObject.getString("message")
            Log.e("status", status)
            Log.e("message", message)
            // On success the bar is hidden and then shown again by checkIfSameRecharge, so it
            // stays up through the duplicate check. The PIN dialog is dismissed whatever the
            // status.
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE
                checkIfSameRecharge(
                    userModel.cus_id, etLandlineNumber.text.toString(),
                    etLandlineAmount.text.toString(), AppPrefs.getStringPref("deviceId", this).toString(),
                    AppPrefs.getStringPref("deviceName", this).toString(), userModel.cus_pin,
                    userModel.cus_pass, userModel.cus_mobile, userModel.cus_type
                )
                dialog.dismiss()
            } else {
                progress_bar.visibility = View.INVISIBLE
                toast(message)
                dialog.dismiss()
            }
        }
        // Both statuses show result.mess in the same non-cancelable status dialog, so a failure
        // message also leads to the history screen.
        if (flag.equals(RECHARGE_API)) {
            Log.e("RECHARGE_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE
                val resultObject = jsonObject.getJSONObject("result")
                var mess = resultObject.getString("mess")
                showSuccessRechargeDialog(mess)
            } else {
                progress_bar.visibility = View.INVISIBLE
                val resultObject = jsonObject.getJSONObject("result")
                var mess = resultObject.getString("mess")
                showSuccessRechargeDialog(mess)
            }
        }
        // Offers are read from result.records, appended to the offer list, and then shown in the
        // offers sheet.
        if (flag.equals(MOBILEOFFERS_API)) {
            Log.e("MOBILEOFFERS_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE
                val jsonResultObject = jsonObject.getJSONObject("result")
                val jsonArray = jsonResultObject.getJSONArray("records")
                for (i in 0 until jsonArray.length()) {
                    val record = jsonArray.getJSONObject(i)
                    val price = record.getString("rs")
                    Log.e("price", price)
                    val offerSModel = Gson().fromJson(
                        record.toString(),
                        OfferSModel::class.java
                    )
                    offersModalArrayList.add(offerSModel)
                }
                //Show BS of offers...
                ShowBottomSheetOffers()
            } else {
                progress_bar.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The OK button clears the number, the amount and the operator label, so the user must pick an
     * operator again before validation passes.
     */
    private fun showFailedRechargeDialog(string: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Attention!")
        builder.setMessage(string)
        builder.setCancelable(true)
        //set positive button
        builder.setPositiveButton("OK") { dialogBox, which ->
            etLandlineNumber.setText("")
            etLandlineAmount.setText("")
            tvOperatorNameRec.setText("")
            dialogBox.cancel()
        }

        // Create the AlertDialog
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Confirming here only opens the PIN dialog. The network chain starts from the PIN dialog's
     * confirm button.
     */
    private fun showConfirmPaymentDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Attention!")
        builder.setMessage("Do you want to Proceed Recharge for " + etLandlineNumber.text.toString() + "?")
        builder.setCancelable(true)
        //set positive button
        builder.setPositiveButton("OK") { dialogBox, which ->
            confirmPin()
            dialogBox.cancel()
        }

        //performing negative action
        builder.setNegativeButton(
            "CANCEL"
        ) { dialogBox, which -> dialogBox.cancel() }
        // Create the AlertDialog
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * This dialog cannot be cancelled, so the only way out is OK. OK clears the fields, opens
     * RechargeHistoryActivity and finishes this screen.
     */
    private fun showSuccessRechargeDialog(string: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Request Status")
        builder.setMessage("" + string)
        builder.setCancelable(false)
        //set positive button
        builder.setPositiveButton("OK") { dialogBox, which ->
            etLandlineNumber.setText("")
            etLandlineAmount.setText("")
            tvOperatorNameRec.setText("")
            dialogBox.cancel()
            var intent = Intent(this, RechargeHistoryActivity::class.java)
            startActivity(intent)
            finish()
        }

        // Create the AlertDialog
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Each call inflates a new view and a new adapter over the shared operator list.
     * BottomSheetBehavior.from reads view.parent, which exists only after setContentView, so that
     * call must come first. The sheet peeks at 600 px.
     */
    private fun ShowBottomSheet() {
        val view = layoutInflater.inflate(R.layout.layout_list_bottomsheet, null)
        view.rvspinner.layoutManager = LinearLayoutManager(this)
        operatorAdapter =
            OperatorListAdapter(view.rvspinner.context, mobileRechargeModalArrayList, this)
        view.rvspinner.adapter = operatorAdapter
        bottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialog!!.setContentView(view)
        val mBehavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(view.parent as View)
        mBehavior.setPeekHeight(600)
        bottomSheetDialog!!.show()
    }

    private fun ShowBottomSheetOffers() {
        val view = layoutInflater.inflate(R.layout.layout_dialog_offers, null)
        view.rvOffers.layoutManager = LinearLayoutManager(this)
        offerDetailsAdapter =
            OfferDetailsAdapter(view.rvOffers.context, offersModalArrayList, this)
        view.rvOffers.adapter = offerDetailsAdapter
        // This listener reads bottomSheetDialogOffers when it is clicked. The field is assigned
        // just below, before the sheet is shown, so it is set by then.
        view.ivCloseTab.setOnClickListener {
            bottomSheetDialogOffers!!.dismiss()
        }
        bottomSheetDialogOffers = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialogOffers!!.setContentView(view)
        val mBehavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(view.parent as View)
        mBehavior.setPeekHeight(1000)
        bottomSheetDialogOffers!!.show()
    }

    /**
     * Trims the operator name and code before storing them, so " X1 " becomes "X1". The logo URL
     * is IMAGE_URL followed by operator_image. The !! operators require the record to have both a
     * name and a code.
     */
    override fun onClickAtOKButton(mobileRechargeModal: MobileRechargeModal?) {
        if (mobileRechargeModal != null) {
            tvOperatorNameRec.setText(mobileRechargeModal.operatorname!!.trim())
            operator_code = mobileRechargeModal.opcodenew!!.trim()
            opName = mobileRechargeModal.operatorname!!.trim()
            Glide.with(this).load(AppApiUrl.IMAGE_URL + mobileRechargeModal.operator_image)
                .into(ivOperator)
            bottomSheetDialog!!.dismiss()
        }
    }

    /**
     * Copies the offer's rs value into the amount field and closes the offers sheet.
     */
    override fun onClickAtOKButton(offerSModel: OfferSModel?) {
        if (offerSModel != null) {
            etLandlineAmount.setText(offerSModel.rs)
            bottomSheetDialogOffers!!.dismiss()
        }
    }

    /**
     * Stores the dialog in the field so the PIN reply can dismiss it. The dialog cannot be
     * cancelled, so back does not close it; only the cancel text does. An empty PIN shows an
     * error. Otherwise the PIN request is sent and the dialog closes at once.
     */
    fun confirmPin() {
        dialog = Dialog(this, R.style.ThemeOverlay_MaterialComponents_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.layout_dialog_confirmpin)
        dialog.etPin.requestFocus()
        dialog.tvDialogCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.tvConfirmPin.setOnClickListener {
            if (dialog.etPin.text.toString().isEmpty()) {
                dialog.etPin.requestFocus()
                dialog.etPin.setError("Please Enter Pin")
            } else {
                confirmPinApi(
                    userModel.cus_mobile, dialog.etPin.text.toString(), AppPrefs
                        .getStringPref("deviceId", this).toString(),
                    AppPrefs.getStringPref("deviceName", this).toString(), userModel.cus_pass,
                    userModel.cus_mobile, userModel.cus_type
                )
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * The manufacturer is left out when the model already starts with it (case-sensitive).
     * Manufacturer "Acme" with model "Acme X1" gives "Acme X1", and model "X1" gives "Acme X1"
     * too.
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            manufacturer + " " + model
        }
    }
}
