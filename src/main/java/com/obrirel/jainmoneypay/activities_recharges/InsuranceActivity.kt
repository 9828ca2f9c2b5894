/*
 * Runs an insurance payment screen. On start it loads the insurance operator list. The user picks
 * an operator from a bottom sheet, enters a policy number and an amount, and the screen then
 * chains three server calls. Each request goes through AppApiCalls tagged with one of the flag
 * strings, and every reply returns to onAPICallCompleteListner, which switches on that flag to
 * start the next step. The order is PIN check, then duplicate-recharge check, then the recharge
 * itself, with the operator code, PIN dialog and user model kept in fields between callbacks. A
 * recharge reply that parses ends on RechargeHistoryActivity.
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
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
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
import kotlinx.android.synthetic.main.activity_insurance.*
import kotlinx.android.synthetic.main.layout_dialog_offers.view.*
import kotlinx.android.synthetic.main.layout_list_bottomsheet.view.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the listener for its own API requests and as the click listener of both adapters.
 * Selections arrive in the two onClickAtOKButton overloads, which are chosen by argument type.
 */
class InsuranceActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener,
    OperatorListAdapter.ListAdapterListener, OfferDetailsAdapter.ListAdapterListener {

    /**
     * Kept so the operator onClickAtOKButton can dismiss the sheet. A new dialog is created on
     * each ShowBottomSheet call.
     */
    var bottomSheetDialog: BottomSheetDialog? = null
    var bottomSheetDialogOffers: BottomSheetDialog? = null
    lateinit var userModel: UserModel
    /**
     * Filled by the OPERATORS_API reply and passed by reference to the operator adapter. Replies
     * append without clearing, so a second reply would add the same operators again.
     */
    var mobileRechargeModalArrayList: ArrayList<MobileRechargeModal> = ArrayList()
    /**
     * Filled by MOBILEOFFERS_API replies and passed to the offers adapter. Like the operator list,
     * it is only appended to.
     */
    var offersModalArrayList: ArrayList<OfferSModel> = ArrayList()
    lateinit var operatorAdapter: OperatorListAdapter
    lateinit var offerDetailsAdapter: OfferDetailsAdapter
    /**
     * Tags passed to AppApiCalls and echoed back in the callback. They must stay distinct, because
     * the callback compares them with equals to pick the handler.
     */
    private val OPERATORS_API = "OPERATORS_API"
    private val MOBILEOFFERS_API = "MOBILEOFFERS_API"
    private val CHECKSAMERECHARGE_API = "CHECKSAMERECHARGE_API"
    private val RECHARGE_API = "RECHARGE_API"
    private val CONFIRMPIN_API = "CONFIRMPIN_API"
    /**
     * Set only by the operator onClickAtOKButton, which also fills the operator label. The label
     * check in the recharge button therefore keeps this lateinit from being read before it is
     * assigned.
     */
    private lateinit var operator_code: String
    private var opName: String? = null
    /**
     * Filled in onCreate from settings and getDeviceName. Only the recharge call sends these
     * fields; the other calls send the stored prefs values instead.
     */
    var deviceId = ""
    var deviceNameDet: String? = ""
    /**
     * PIN dialog, assigned in confirmPin before any CONFIRMPIN_API request is sent, so the
     * callback can always dismiss it.
     */
    lateinit var dialog : Dialog
    lateinit var dialogBuilder: androidx.appcompat.app.AlertDialog
    lateinit var dialogBuilderScratch: androidx.appcompat.app.AlertDialog

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 23 and above paint the status bar black; API 21 and 22 only set window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.black, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        setContentView(R.layout.activity_insurance)
        // The background resource id comes from the stored theme pref.
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this))

        val toolbar = findViewById<Toolbar>(R.id.custToolbar)
        toolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener {

            onBackPressed()
        }

        val gson = Gson()
        val name_json = AppPrefs.getStringPref("userModel", this);
        // Needs a stored userModel JSON. Its pin, password, mobile and type are sent with every
        // request below.
        userModel = gson.fromJson(name_json, UserModel::class.java)
        val prefDeviceId = AppPrefs.getStringPref("deviceId", this).toString()
        val prefDeviceName = AppPrefs.getStringPref("deviceName", this).toString()

        // Starts the operator fetch at once. The list fills only when OPERATORS_API returns, so
        // opening the sheet before then builds it over an empty list.
        operatorApi(
            "insurance",
            prefDeviceId,
            prefDeviceName,
            userModel.cus_pin,
            userModel.cus_pass,
            userModel.cus_mobile,
            userModel.cus_type
        )

        val tvOperatorNameRec = findViewById<TextView>(R.id.tvOperatorNameRec)
        tvOperatorNameRec.setOnClickListener(View.OnClickListener {
            ShowBottomSheet()
        })

        // Replaces the empty default. It is used together with deviceNameDet only in the
        // rechargeAPi call.
        deviceId = Settings.System.getString(contentResolver, Settings.Secure.ANDROID_ID)
        Log.e("DEVICE ID", "" + deviceId);

        deviceNameDet = getDeviceName()

        Log.e("DEVICE Name", "" + deviceNameDet);

        val btnRecharge = this.findViewById<Button>(R.id.btnRecharge)
        btnRecharge.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Checks run in order and stop at the first empty field, so only one error shows
                // at a time. Only emptiness is tested, not the format of the number or the size of
                // the amount.
                if(etInsuranceNumber.text.toString().length == 0){
                    etInsuranceNumber.requestFocus()
                    etInsuranceNumber.error = "Invalid Insurance Number"
                }else if(etInsuranceAmount.text.toString().length == 0 ){
                    etInsuranceAmount.requestFocus()
                    etInsuranceAmount.error = "Invalid Amount"
                }else if(tvOperatorNameRec.text.toString().length == 0 ){
                    tvOperatorNameRec.requestFocus()
                    tvOperatorNameRec.error = "Invalid Operator"
                } else{
                    showConfirmPaymentDialog()
                }
            }
        })

    }

    /**
     * Shows the progress bar, then either sends the request or, when offline, hides the bar again
     * and shows a toast. The reply arrives in onAPICallCompleteListner under OPERATORS_API. The
     * three helpers below follow the same pattern with their own flags.
     */
    private fun operatorApi(
        operator_type: String,
        deviceId: String,
        deviceName: String,
        pin: String,
        pass: String,
        cus_mobile: String,
        cus_type: String
    ) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, OPERATORS_API, this).operatornames(
                operator_type,
                deviceId,
                deviceName,
                pin,
                pass,
                cus_mobile,
                cus_type
            )
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * The confirmPin dialog passes the user's mobile as both mobile and cus_mobile, along with the
     * PIN just typed.
     */
    private fun confirmPinApi(
        mobile: String,
        pin: String,
        deviceId: String,
        deviceName: String,
        pass: String,
        cus_mobile: String,
        cus_type: String
    ) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, CONFIRMPIN_API, this).confirmPin(
                mobile,
                pin,
                deviceId,
                deviceName,
                pass,
                cus_mobile,
                cus_type
            )
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the server whether a matching recharge for this number and amount already exists. A
     * true status in the reply blocks the recharge.
     */
    private fun checkIfSameRecharge(
        cus_id: String,
        mobile: String,
        amount: String,
        deviceId: String,
        deviceName: String,
        pin: String,
        pass: String,
        cus_mobile: String,
        cus_type: String
    ) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, CHECKSAMERECHARGE_API, this).checkSameRecharge(
                cus_id, mobile, amount,deviceId,deviceName,pin,pass,cus_mobile,cus_type
            )
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The last step, reached only from the CHECKSAMERECHARGE_API branch, with the operator_code
     * picked in the sheet.
     */
    private fun rechargeAPi(
        cus_id: String,
        mobile: String,
        amount: String,
        operator: String,
        cus_type: String,
        deviceId: String,
        deviceNameDet: String,
        pin: String,
        pass: String,
        cus_mobile: String
    ) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, RECHARGE_API, this).mobileRecharge(
                cus_id, mobile, amount, operator, cus_type, deviceId, deviceNameDet, pin,
                pass, cus_mobile
            )
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Handlers are separate ifs on the flag, so exactly one runs per reply while the flags stay
     * distinct, and a null flag matches none. Each handler parses result as JSON and reads status,
     * so a reply that is not JSON or lacks a key throws JSONException here. status is tested with
     * contains, so "true" passes and "false" does not.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag.equals(OPERATORS_API)) {
            Log.e("OPERATORS_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE
                // Each entry of result becomes a MobileRechargeModal through Gson. The log line
                // reads operatorname with getString, so an entry without it throws before being
                // added.
                val jsonArray: JSONArray = jsonObject.getJSONArray("result")
                for (count_request in 0 until jsonArray.length()) {
                    val record: JSONObject = jsonArray.getJSONObject(count_request)

                    Log.e("operator_name ", record.getString("operatorname"))

                    var rechargeModal: MobileRechargeModal = Gson().fromJson(
                        record.toString(),
                        MobileRechargeModal::class.java
                    )
                    mobileRechargeModalArrayList.add(rechargeModal)

                }
            } else {
                progress_bar.visibility = View.INVISIBLE

            }
        }

        if (flag.equals(CHECKSAMERECHARGE_API)) {
            Log.e("CHECKSAMERECHARGE_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            // True here means a matching recharge was found, so the failure dialog shows and
            // nothing is sent. Otherwise the recharge goes out with the current field values, and
            // the progress bar stays visible until its reply.
            if (status.contains("true")) {
                val resultS = jsonObject.getString("result")
                progress_bar.visibility = View.INVISIBLE
                showFailedRechargeDialog(resultS)
            } else {
                rechargeAPi(
                    userModel.cus_id,
                    etInsuranceNumber.text.toString(),
                    etInsuranceAmount.text.toString(),
                    operator_code,
                    userModel.cus_type,
                    deviceId,
                    deviceNameDet.toString(),
                    userModel.cus_pin,
                    userModel.cus_pass,
                    userModel.cus_mobile
                )
            }
        }

        if (flag.equals(CONFIRMPIN_API)) {
            Log.e("CONFIRMPIN_API", result)

            val jsonObj = JSONObject(result)
            val status = jsonObj.getString("status")

            val message = jsonObj.getString("message")
            Log.e("status", status)
            Log.e("message", message)
            // With a valid PIN the bar is hidden and checkIfSameRecharge shows it again. Otherwise
            // the server message is shown as a toast and the flow stops. The PIN dialog was
            // already dismissed when the request was sent.
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE

                checkIfSameRecharge(
                    userModel.cus_id,
                    etInsuranceNumber.text.toString(),
                    etInsuranceAmount.text.toString(),
                    AppPrefs.getStringPref("deviceId", this).toString(),
                    AppPrefs.getStringPref("deviceName", this).toString(),
                    userModel.cus_pin,
                    userModel.cus_pass,
                    userModel.cus_mobile,
                    userModel.cus_type
                )

                dialog.dismiss()
            } else {
                progress_bar.visibility = View.INVISIBLE
                toast(this, message)
                dialog.dismiss()
            }
        }

        // Both branches read result.mess and show the same dialog, so a failed recharge also ends
        // on the history screen.
        if (flag.equals(RECHARGE_API)) {
            Log.e("RECHARGE_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE
                val result = jsonObject.getJSONObject("result")
                val mess = result.getString("mess")
                showSuccessRechargeDialog(mess)
            } else {
                progress_bar.visibility = View.INVISIBLE
                val result = jsonObject.getJSONObject("result")
                val mess = result.getString("mess")
                showSuccessRechargeDialog(mess)
            }
        }

        // Builds OfferSModel items from result.records, reading rs for the log, then opens the
        // offers sheet over the grown list.
        if (flag.equals(MOBILEOFFERS_API)) {
            Log.e("MOBILEOFFERS_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE
                val result = jsonObject.getJSONObject("result")
                val records = result.getJSONArray("records")
                for (count_offer in 0 until records.length()) {
                    val record: JSONObject = records.getJSONObject(count_offer)

                    Log.e("price", record.getString("rs"))

                    var offerSModel: OfferSModel = Gson().fromJson(
                        record.toString(),
                        OfferSModel::class.java
                    )
                    offersModalArrayList.add(offerSModel)
                }
                ShowBottomSheetOffers()
            } else {
                progress_bar.visibility = View.INVISIBLE

            }
        }
    }

    /**
     * Shown when the duplicate check matches. OK clears the three fields; closing the dialog with
     * back or an outside tap leaves them as they are.
     */
    private fun showFailedRechargeDialog(result: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Attention!")
        builder.setMessage(result)
        builder.setCancelable(true)
        builder.setPositiveButton(
            "OK"
        ) { dialog, which ->
            etInsuranceNumber.setText("")
            etInsuranceAmount.setText("")
            tvOperatorNameRec.text = ""
            dialog.cancel()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * A gate before the PIN dialog. OK opens confirmPin, and CANCEL sends nothing.
     */
    private fun showConfirmPaymentDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Attention!")
        builder.setMessage("Do you want to Proceed Recharge for " +etInsuranceNumber.text +"?")
        builder.setCancelable(true)
        builder.setPositiveButton(
            "OK"
        ) { dialog, which ->
            confirmPin()
            dialog.cancel()
        }
        builder.setNegativeButton(
            "CANCEL"
        ) { dialog, which ->
            dialog.cancel()

        }
        val alertDialog = builder.create()
        alertDialog.show()
    }


    /**
     * The dialog cannot be cancelled, so the user must press OK. OK clears the fields, opens
     * RechargeHistoryActivity and finishes this screen.
     */
    private fun showSuccessRechargeDialog(result: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Request Status")
        builder.setMessage("" + result)
        builder.setCancelable(false)
        builder.setPositiveButton(
            "OK"
        ) { dialog, which ->
            etInsuranceNumber.setText("")
            etInsuranceAmount.setText("")
            tvOperatorNameRec.text = ""
            dialog.cancel()
            val mIntent =  Intent(this, RechargeHistoryActivity::class.java)
            startActivity(mIntent)
            finish()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }
    /**
     * Builds a new sheet and a new adapter on each call, over the shared operator list.
     */
    private fun ShowBottomSheet() {

        val view: View = layoutInflater.inflate(R.layout.layout_list_bottomsheet, null)

        view.rvspinner.layoutManager = LinearLayoutManager(this)
        operatorAdapter = OperatorListAdapter(view.rvspinner.context, mobileRechargeModalArrayList, this)
        view.rvspinner.adapter = operatorAdapter
        bottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialog!!.setContentView(view)

        // BottomSheetDialog wraps the view in its own sheet container, so view.parent exists only
        // after setContentView. The peek height is 600 px.
        val behaviour =
            BottomSheetBehavior.from(view.parent as View)
        behaviour.peekHeight = 600
        bottomSheetDialog!!.show()

    }

    /**
     * Works like ShowBottomSheet but for offers, with a close icon and a 1000 px peek height. The
     * field is assigned before the close listener can fire.
     */
    private fun ShowBottomSheetOffers() {
        val view: View = layoutInflater.inflate(R.layout.layout_dialog_offers, null)

        view.rvOffers.layoutManager = LinearLayoutManager(this)
        offerDetailsAdapter = OfferDetailsAdapter(view.rvOffers.context, offersModalArrayList, this)
        view.rvOffers.adapter = offerDetailsAdapter

        view.ivCloseTab.setOnClickListener {
            bottomSheetDialogOffers!!.dismiss()
        }
        bottomSheetDialogOffers = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialogOffers!!.setContentView(view)

        val behaviour =
            BottomSheetBehavior.from(view.parent as View)
        behaviour.peekHeight = 1000
        bottomSheetDialogOffers!!.show()

    }

    /**
     * Fills the label, operator_code and opName from the trimmed fields, then loads the operator
     * image from IMAGE_URL plus its image path. A null operatorname or opcodenew throws on the
     * not-null assertion.
     */
    override fun onClickAtOKButton(mobileRechargeModal: MobileRechargeModal?) {
        if (mobileRechargeModal != null) {
            tvOperatorNameRec.text = mobileRechargeModal.operatorname!!.trim()
            operator_code = mobileRechargeModal.opcodenew!!.trim()
            opName = mobileRechargeModal.operatorname!!.trim()
            Glide.with(this)
                .load(AppApiUrl.IMAGE_URL + mobileRechargeModal.operator_image)
                .into(ivOperator)
            bottomSheetDialog!!.dismiss()

        }
    }

    /**
     * Copies the offer's rs price into the amount field, then closes the offers sheet.
     */
    override fun onClickAtOKButton(offerSModel: OfferSModel?) {
        if (offerSModel != null) {
            etInsuranceAmount.setText(offerSModel.rs)
            bottomSheetDialogOffers!!.dismiss()
        }
    }

    /**
     * Opens the PIN dialog and stores it in the dialog field. An empty PIN shows an error and
     * keeps the dialog open; any other PIN sends confirmPinApi and closes the dialog at once,
     * before the reply arrives.
     */
    fun confirmPin(){
        dialog = Dialog(this,R.style.ThemeOverlay_MaterialComponents_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)

        dialog.setContentView(R.layout.layout_dialog_confirmpin)


        dialog.findViewById<EditText>(R.id.etPin).requestFocus();

        dialog.findViewById<TextView>(R.id.tvDialogCancel).setOnClickListener {
            dialog.dismiss()

        }
        // Asks for the soft keyboard so the focused PIN field can be typed into straight away.
        dialog.window!!.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)


        dialog.findViewById<TextView>(R.id.tvConfirmPin).setOnClickListener {

            if(dialog.findViewById<EditText>(R.id.etPin).text.toString().length == 0){
                dialog.findViewById<EditText>(R.id.etPin).requestFocus()
                dialog.findViewById<EditText>(R.id.etPin).error = "Please Enter Pin"
            }else{
                confirmPinApi(userModel.cus_mobile,dialog.findViewById<EditText>(R.id.etPin).text.toString(),AppPrefs.getStringPref("deviceId", this@InsuranceActivity).toString(),AppPrefs.getStringPref("deviceName", this@InsuranceActivity).toString(),userModel.cus_pass,userModel.cus_mobile,userModel.cus_type);
                dialog.dismiss()

            }




        }
        dialog.show()

    }

    /**
     * For example, MANUFACTURER Google with MODEL Pixel 5 gives "Google Pixel 5", while MODEL
     * Google Pixel gives just "Google Pixel". The prefix test is case-sensitive.
     */
    fun getDeviceName() : String{
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else manufacturer + " " + model
    }
}
