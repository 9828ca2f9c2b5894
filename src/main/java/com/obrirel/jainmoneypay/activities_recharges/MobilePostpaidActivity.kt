/*
 * Runs the postpaid mobile recharge screen: loading operators, picking an operator and a plan, and
 * sending a PIN-confirmed recharge request. At startup it restores the stored user and asks
 * AppApiCalls for the postpaid operator list. Each request is tagged with a flag string, and every
 * reply comes back through onAPICallCompleteListner, which parses the JSON and starts the next
 * step. The recharge path runs in a fixed order: confirmation dialog, PIN dialog, PIN check,
 * duplicate-recharge check, recharge request, then the result dialog that opens the recharge
 * history. The operator code, the lists and the dialogs are held in fields that these steps share.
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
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

import kotlinx.android.synthetic.main.activity_mobile_postpaid.*
import kotlinx.android.synthetic.main.layout_dialog_offers.view.*
import kotlinx.android.synthetic.main.layout_list_bottomsheet.view.*

import org.json.JSONObject

/**
 * Acts as its own listener three times over: AppApiCalls reports network results through it, and
 * the operator and offer adapters report the row a user tapped. Because both adapter callbacks are
 * named onClickAtOKButton, Kotlin picks the overload by the type of the model passed in.
 */
class MobilePostpaidActivity : AppCompatActivity(),AppApiCalls.OnAPICallCompleteListener,OperatorListAdapter.ListAdapterListener,OfferDetailsAdapter.ListAdapterListener {
    lateinit var operatorAdapter: OperatorListAdapter
    /**
     * Filled by the OPERATORS_API reply and handed to the operator bottom sheet; items are only
     * appended, never removed.
     */
    var mobileRechargeModalArrayList:ArrayList<MobileRechargeModal> = ArrayList()
    /**
     * Cleared and refilled on every successful MOBILEOFFERS_API reply before the offers sheet is
     * built from it.
     */
    var offersModalArrayList:ArrayList<OfferSModel> = ArrayList()
    var bottomSheetDialog:BottomSheetDialog?=null
    var bottomSheetDialogOffers:BottomSheetDialog?=null
    lateinit var offerDetailsAdapter: OfferDetailsAdapter
    private var opName:String?=null
    lateinit var userModel: UserModel
    /**
     * These five tags are passed into each AppApiCalls instance and come back as the flag
     * argument, which is how the single callback tells the replies apart.
     */
    private val OPERATORS_API="OPERATORS_API"
    private val MOBILEOFFERS_API="MOBILEOFFERS_API"
    private val CHECKSAMERECHARGE_API="CHECKSAMERECHARGE_API"
    private val RECHARGE_API="RECHARGE_API"
    private val CONFIRMPIN_API="CONFIRMPIN_API"
    /**
     * Assigned only when an operator row is picked in onClickAtOKButton; the recharge request
     * reads it, so an operator must have been chosen in the sheet before that request runs.
     */
    private lateinit var operator_code:String
    /**
     * Holds the PIN dialog built in confirmPin; the CONFIRMPIN_API handler dismisses it again, so
     * confirmPin must have run before that reply arrives.
     */
    lateinit var dialog: Dialog
    lateinit var dialogBuilder: AlertDialog
    /**
     * Read from the system settings in onCreate; only the recharge request sends this value and
     * deviceNameDet, while all other requests send the deviceId and deviceName stored in
     * preferences.
     */
    var deviceId:String=""
    var deviceNameDet:String?=""
    lateinit var dialogBuilderScratch: AlertDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Status bar styling depends on the platform version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.black,theme)
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            val decorView: View = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_mobile_postpaid)
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme",this))
        custToolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener {
            onBackPressed()
        }
        // Restores the logged-in user from the JSON saved in preferences; its pin, password,
        // mobile and type fields are sent as credentials with every request on this screen.
        userModel = Gson().fromJson<UserModel>(AppPrefs.getStringPref("userModel",this), UserModel::class.java)
        // Loads the operators right away so the operator sheet has rows by the time the user opens
        // it.
        operatorApi("postpaid",AppPrefs.getStringPref("deviceId",this).toString(),AppPrefs.getStringPref("deviceName",this).toString(),userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)
        tvOperatorNameRec.setOnClickListener {
            ShowBottomSheet()
        }
        deviceId = Settings.System.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
        Log.e("DEVICE ID","" + deviceId)
        deviceNameDet = getDeviceName()
        Log.e("DEVICE Name","" + deviceNameDet)
        tvBrowsePlans.setOnClickListener {
            // Checks run in order, so only the first failing field gets focus and an error: mobile
            // first, then operator.
            if (!AppCommonMethods.checkForMobile(etPrepaidMobileNumber)) {
                etPrepaidMobileNumber.requestFocus()
                etPrepaidMobileNumber.error = "Invalid Mobile"
            } else if (tvOperatorNameRec.text.toString().length==0){
                tvOperatorNameRec.requestFocus()
                tvOperatorNameRec.error = "Invalid Operator"
            }else{
                offersApi(this.etPrepaidMobileNumber.text.toString(),tvOperatorNameRec.text.toString(),AppPrefs.getStringPref("deviceId",this).toString(),AppPrefs.getStringPref("deviceName",this).toString(),userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)
            }
        }
        // Same idea with three checks in turn (mobile, amount, operator); only when all pass does
        // the confirmation dialog open, and no request is sent before that.
        btnRecharge.setOnClickListener {
            if(!AppCommonMethods.checkForMobile(etPrepaidMobileNumber)){
                this.etPrepaidMobileNumber.requestFocus()
                this.etPrepaidMobileNumber.error = "Invalid Mobile"
            }else if (this.etAmount.text.toString().length==0){
                this.etAmount.requestFocus()
                this.etAmount.error = "Invalid Amount"
            }else if (this.tvOperatorNameRec.text.toString().length==0){
                tvOperatorNameRec.requestFocus()
                this.tvOperatorNameRec.error = "Invalid Operator"
            }else{
                showConfirmPaymentDialog()
            }
        }
    }

    /**
     * Same pattern as the other four request helpers below: show the progress bar, send the tagged
     * request if a network is available, or otherwise hide the bar again and show a toast. The bar
     * is hidden later by the matching branch of the callback.
     */
    private fun operatorApi(operator_type: String,deviceId:String,deviceName:String,pin:String,pass:String,cus_mobile:String,cus_type:String) {
        progress_bar.visibility= View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()){
            AppApiCalls(this, OPERATORS_API,this).operatornames(operator_type,deviceId,deviceName,pin,pass,cus_mobile,cus_type)
        }else{
            progress_bar.visibility= View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * First network step of a recharge; a successful reply moves on to checkIfSameRecharge.
     */
    private fun confirmPinApi(mobile:String,pin:String,deviceId: String,deviceName: String,pass: String,cus_mobile:String,cus_type: String) {
        progress_bar.visibility= View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()){
            AppApiCalls(this, CONFIRMPIN_API,this).confirmPin(mobile,pin,deviceId,deviceName,pass,cus_mobile,cus_type)
        }else{
            progress_bar.visibility= View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the server whether this mobile and amount have already been recharged; the reply
     * decides whether rechargeAPi is called at all.
     */
    private fun checkIfSameRecharge(cus_id:String,mobile:String,amount:String,deviceId: String,deviceName: String,pin: String,pass: String,cus_mobile:String,cus_type: String) {
        progress_bar.visibility= View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()){
            AppApiCalls(this, CHECKSAMERECHARGE_API,this).checkSameRecharge(cus_id,mobile,amount,deviceId,deviceName,pin,pass,cus_mobile,cus_type)
        }else{
            progress_bar.visibility= View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The parameter order differs from the other helpers (operator and cus_type come before the
     * device fields), so callers must match it position by position.
     */
    private fun rechargeAPi(cus_id:String,mobile:String,amount:String,operator:String,cus_type: String,deviceId: String,deviceName: String,pin: String,pass: String,cus_mobile:String) {
        progress_bar.visibility= View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()){
            AppApiCalls(this, RECHARGE_API,this).mobileRecharge(cus_id,mobile,amount,operator,cus_type,deviceId,deviceName,pin,pass,cus_mobile)
        }else{
            progress_bar.visibility= View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun offersApi(mobile:String,operator:String,deviceId: String,deviceName: String,pin: String,pass: String,cus_mobile:String,cus_type: String) {
        progress_bar.visibility= View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()){
            AppApiCalls(this, MOBILEOFFERS_API,this).mobileOffers(mobile,operator,deviceId,deviceName,pin,pass,cus_mobile,cus_type)
        }else{
            progress_bar.visibility= View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The flag checks are separate ifs rather than an else chain, but each flag matches at most
     * one branch. Every branch parses result as a JSON object and reads "status" with getString,
     * which throws JSONException if the key is missing.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag.equals(OPERATORS_API)){
            Log.e("OPERATORS_API",result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status",status)
            // Status is tested as text with contains, so any status string that includes "true"
            // counts as success.
            if (status.contains("true")){
                progress_bar.visibility= View.INVISIBLE
                var jsonArray = jsonObject.getJSONArray("result")
                // With an empty array the range is 0..-1, so the loop does not run; with three
                // entries it covers indices 0, 1 and 2.
                for (i in 0..jsonArray.length()-1){
                    var obj = jsonArray.getJSONObject(i)
                    Log.e("operator_name ",obj.getString("operatorname"))
                    var mobileRechargeModal = Gson().fromJson<MobileRechargeModal>(obj.toString(), MobileRechargeModal::class.java)
                    mobileRechargeModalArrayList.add(mobileRechargeModal)
                }
            }else{
                progress_bar.visibility= View.INVISIBLE
            }
        }
        if (flag.equals(CHECKSAMERECHARGE_API)){
            Log.e("CHECKSAMERECHARGE_API",result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status",status)
            // A "true" status means the same recharge was already made
            if (status.contains("true")){
                val message = jsonObject.getString("result")
                progress_bar.visibility= View.INVISIBLE
                showFailedRechargeDialog(message)
            }else{
                // Sends the recharge with the operator_code picked from the sheet and the device
                // id and name read by this activity, not the ones stored in preferences.
                rechargeAPi(userModel.cus_id,this.etPrepaidMobileNumber.text.toString(),this.etAmount.text.toString(),this.operator_code,userModel.cus_type,deviceId,deviceNameDet.toString(),userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile)
            }
        }
        if (flag.equals(CONFIRMPIN_API)){
            Log.e("CONFIRMPIN_API",result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            val message = jsonObject.getString("message")
            Log.e("status",status)
            Log.e("message",message)
            // Both outcomes dismiss the PIN dialog; only a true status goes on to the duplicate
            // check, while a false one just shows the server's message.
            if (status.contains("true")){
                progress_bar.visibility= View.INVISIBLE
                checkIfSameRecharge(userModel.cus_id,this.etPrepaidMobileNumber.text.toString(),this.etAmount.text.toString(),AppPrefs.getStringPref("deviceId",this).toString(),AppPrefs.getStringPref("deviceName",this).toString(),userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)
                dialog.dismiss()
            }else{
                progress_bar.visibility= View.INVISIBLE
                this.toast(message)
                dialog.dismiss()
            }
        }
        if (flag.equals(RECHARGE_API)){
            Log.e("RECHARGE_API",result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status",status)
            // Both branches open the same result dialog: a success reads the text from
            // result.mess, a failure from the top-level message, so the user reaches the history
            // screen either way.
            if (status.contains("true")){
                progress_bar.visibility= View.INVISIBLE
                val innerObject = jsonObject.getJSONObject("result")
                val message = innerObject.getString("mess")
                showSuccessRechargeDialog(message)
            }else{
                progress_bar.visibility= View.INVISIBLE
                val message = jsonObject.getString("message")
                showSuccessRechargeDialog(message)
            }
        }

        if (flag.equals(MOBILEOFFERS_API)){
            Log.e("MOBILEOFFERS_API",result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status",status)
            if (status.contains("true")){
                progress_bar.visibility= View.INVISIBLE
                val innerObject = jsonObject.getJSONObject("result")
                var jsonArray = innerObject.getJSONArray("records")
                // Clearing first keeps offers from an earlier lookup from mixing with the new
                // ones.
                offersModalArrayList.clear()
                for (i in 0..jsonArray.length()-1){
                    var obj = jsonArray.getJSONObject(i)
                    Log.e("price",obj.getString("rs"))
                    var offerSModel = Gson().fromJson<OfferSModel>(obj.toString(), OfferSModel::class.java)
                    offersModalArrayList.add(offerSModel)
                }
                ShowBottomSheetOffers()
            }else{
                progress_bar.visibility= View.INVISIBLE
            }
        }
    }
    /**
     * Shown when the duplicate check reports a prior recharge; OK clears the three inputs so the
     * user starts over, but operator_code and the operator image stay as they were.
     */
    private fun showFailedRechargeDialog(response:String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Attention!")
        builder.setMessage(response)
        builder.setCancelable(true)
        builder.setPositiveButton(
            "OK"
        ) { dialog, id ->
            etPrepaidMobileNumber.setText("")
            etAmount.setText("")
            tvOperatorNameRec.setText("")
            dialog.cancel()
        }
        val alert =  builder.create()
        alert.show()
    }
    /**
     * Confirmation gate before the PIN step; OK opens the PIN dialog and CANCEL just closes, with
     * no request sent either way.
     */
    private fun showConfirmPaymentDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Attention!")
        builder.setMessage("Do you want to Proceed Recharge for "+this.etPrepaidMobileNumber.text.toString()+"?")
        builder.setCancelable(true)
        builder.setPositiveButton(
            "OK"
        ) { dialog, id ->
            confirmPin()
            dialog.cancel()
        }
        builder.setNegativeButton(
            "CANCEL"
        ) { dialog, id -> dialog.cancel() }
        val alert =  builder.create()
        alert.show()
    }

    /**
     * Not cancelable, so OK is the only way out: it clears the inputs, opens
     * RechargeHistoryActivity and finishes this screen, so the user cannot go back to it.
     */
    private fun showSuccessRechargeDialog(response:String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Request Status")
        builder.setMessage(""+response)
        builder.setCancelable(false)
        builder.setPositiveButton(
            "OK"
        ) { dialog, id ->
            etPrepaidMobileNumber.setText("")
            etAmount.setText("")
            tvOperatorNameRec.setText("")
            dialog.cancel()
            var intent = Intent(this, RechargeHistoryActivity::class.java)
            startActivity(intent)
            finish()
        }
        val alert =  builder.create()
        alert.show()
    }
    /**
     * Builds a new adapter and sheet on every open, so it always shows the current contents of the
     * operator list.
     */
    private fun ShowBottomSheet() {
        var view: View = this.layoutInflater.inflate(R.layout.layout_list_bottomsheet, null)
        view.rvspinner.setLayoutManager(LinearLayoutManager(this))
        operatorAdapter = OperatorListAdapter(view.rvspinner.getContext(), this.mobileRechargeModalArrayList,this)
        view.rvspinner.setAdapter(operatorAdapter)
        this.bottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        this.bottomSheetDialog!!.setContentView(view)
        val frameLayout =
            (view.parent as View)
        val bottomSheetBehavior =
            BottomSheetBehavior.from(frameLayout)
        // setPeekHeight takes pixels, so the collapsed height of the sheet changes with screen
        // density.
        bottomSheetBehavior.setPeekHeight(600)
        this.bottomSheetDialog!!.show()
    }

    private fun ShowBottomSheetOffers() {
        var view: View = this.layoutInflater.inflate(R.layout.layout_dialog_offers, null)
        view.rvOffers.setLayoutManager(LinearLayoutManager(this))
        offerDetailsAdapter = OfferDetailsAdapter(view.rvOffers.getContext(), this.offersModalArrayList,this)
        view.rvOffers.setAdapter(offerDetailsAdapter)
        // This listener reads bottomSheetDialogOffers, which is assigned a few lines below; a tap
        // can only come after show, by which time the field is set.
        view.ivCloseTab.setOnClickListener {
            this.bottomSheetDialogOffers!!.dismiss()
        }
        this.bottomSheetDialogOffers = BottomSheetDialog(this, R.style.SheetDialog)
        this.bottomSheetDialogOffers!!.setContentView(view)
        val frameLayout =
            (view.parent as View)
        val bottomSheetBehavior =
            BottomSheetBehavior.from(frameLayout)
        bottomSheetBehavior.setPeekHeight(1000)
        this.bottomSheetDialogOffers!!.show()
    }

    /**
     * Takes the tapped operator: it shows the name, stores the trimmed code for the recharge
     * request, loads the logo from IMAGE_URL plus the image path, and closes the sheet. A null
     * model changes nothing.
     */
    override fun onClickAtOKButton(mobileRechargeModal: MobileRechargeModal?) {
        if (mobileRechargeModal !=null){
            this.tvOperatorNameRec.text =  mobileRechargeModal.operatorname
            // Both fields are unwrapped with !!, so a model without opcodenew or operatorname
            // throws here.
            this.operator_code = mobileRechargeModal.opcodenew!!.trim()
            this.opName = mobileRechargeModal.operatorname!!.trim()
            Glide.with(this).load(AppApiUrl.IMAGE_URL+ mobileRechargeModal.operator_image).into(ivOperatorImg)
            bottomSheetDialog!!.dismiss()
        }
    }

    /**
     * Copies the plan price into the amount field; the user can still edit it before pressing
     * recharge.
     */
    override fun onClickAtOKButton(offerSModel: OfferSModel?) {
        if (offerSModel !=null){
            this.etAmount.setText(offerSModel.rs)
            bottomSheetDialogOffers!!.dismiss()
        }
    }

    /**
     * Builds a new non-cancelable PIN dialog on each call and stores it in the dialog field; only
     * the cancel button or a non-empty PIN closes it.
     */
    fun confirmPin(){
        dialog = Dialog(this, R.style.ThemeOverlay_MaterialComponents_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.layout_dialog_confirmpin)
        dialog.findViewById<EditText>(R.id.etPin).requestFocus()
        dialog.findViewById<TextView>(R.id.tvDialogCancel).setOnClickListener {
            dialog.dismiss()
        }
        // Asks for the soft keyboard to show when the dialog opens, since the PIN field already
        // has focus.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.findViewById<TextView>(R.id.tvConfirmPin).setOnClickListener {
            if (dialog.findViewById<EditText>(R.id.etPin).text.toString().length==0){
                dialog.findViewById<EditText>(R.id.etPin).requestFocus()
                dialog.findViewById<EditText>(R.id.etPin).error ="Please Enter Pin"
            }else{
                confirmPinApi(userModel.cus_mobile,dialog.findViewById<EditText>(R.id.etPin).text.toString(),AppPrefs.getStringPref("deviceId",this).toString(),AppPrefs.getStringPref("deviceName",this).toString(),userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)
                // The dialog closes as soon as the request is sent, so the later dismiss in the
                // CONFIRMPIN_API handler acts on a dialog that is already closed.
                dialog.dismiss()
            }
        }
        dialog.show()

    }

    /**
     * Avoids repeating the maker name: with MANUFACTURER "Acme" and MODEL "Acme X1" it returns
     * "Acme X1", and with MODEL "X1" it returns "Acme X1" as well. The test is case-sensitive, so
     * MODEL "acme X1" gives "Acme acme X1".
     */
    fun getDeviceName(): String? {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }
}
