/*
 * Runs a gas bill recharge screen. On start it loads the signed-in user from preferences and
 * requests the gas operator list, and the user picks an operator from that list in a bottom sheet.
 * Tapping recharge checks the number, amount and operator, then runs a chain: a confirm prompt, a
 * PIN dialog, a PIN check call, a duplicate-recharge check and finally the recharge call. Each
 * network call goes through AppApiCalls with a flag string and returns to
 * onAPICallCompleteListner, which routes on that flag and starts the next step only after the
 * previous response arrives. The steps share userModel, operator_code and dialog, so each of these
 * must be assigned before the callback that reads it runs.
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

import kotlinx.android.synthetic.main.activity_gas_recharge.*
import kotlinx.android.synthetic.main.layout_dialog_offers.view.*
import kotlinx.android.synthetic.main.layout_list_bottomsheet.view.*

import org.json.JSONObject

/**
 * The activity is its own API callback and its own listener for both adapters, so operator picks
 * and offer picks come back through the two onClickAtOKButton overloads.
 */
class GasRechargeActivity : AppCompatActivity() , AppApiCalls.OnAPICallCompleteListener,
    OperatorListAdapter.ListAdapterListener, OfferDetailsAdapter.ListAdapterListener{

    /**
     * Set together with operator_code when an operator is picked.
     */
    private var opName: String? = null
    /**
     * Filled by the OPERATORS_API response and shared by reference with the operator bottom sheet
     * adapter.
     */
    var mobileRechargeModalArrayList = ArrayList<MobileRechargeModal>()
    /**
     * Filled by the MOBILEOFFERS_API response. Entries are appended and the list is never cleared
     * here.
     */
    var offersModalArrayList = ArrayList<OfferSModel>()
    /**
     * Each flag is passed to a new AppApiCalls instance and comes back in
     * onAPICallCompleteListner, which compares it against these values to pick the handler.
     */
    private val OPERATORS_API = "OPERATORS_API"
    private val MOBILEOFFERS_API = "MOBILEOFFERS_API"
    private val CHECKSAMERECHARGE_API = "CHECKSAMERECHARGE_API"
    private val RECHARGE_API = "RECHARGE_API"
    private val CONFIRMPIN_API = "CONFIRMPIN_API"
    /**
     * The PIN dialog. It is assigned in confirmPin and dismissed again in the CONFIRMPIN_API
     * handler, so that handler must only run after confirmPin.
     */
    lateinit var dialog: Dialog
    lateinit var userModel: UserModel
    lateinit var operatorAdapter: OperatorListAdapter
    lateinit var offerDetailsAdapter: OfferDetailsAdapter
    var bottomSheetDialogOffers: BottomSheetDialog? = null
    var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Filled from Settings in onCreate and used only for the final recharge call. The other calls
     * read the device id from AppPrefs instead.
     */
    var deviceId : String =""
    var deviceNameDet : String?=""
    lateinit var dialogBuilder: AlertDialog
    lateinit var dialogBuilderScratch: AlertDialog
    /**
     * Assigned only in onClickAtOKButton for operators. The recharge call reads it, so an operator
     * must have been picked before the duplicate check returns a non-true status.
     */
    private lateinit var operator_code: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 23 and above the window draws its own system bar background, and the status bar
        // is set to black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            getWindow().setStatusBarColor(resources.getColor(R.color.black,theme));
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            val decorView = window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = uiOptions
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        }
        setContentView(R.layout.activity_gas_recharge)

        // The int stored under "theme" is used directly as a drawable resource id for the root
        // background.
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme",this))
        custToolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener{
            onBackPressed()
        }

        // Every later API call takes its pin, password, mobile and type from this object, so it
        // must be parsed before operatorApi and before any button can be tapped.
        userModel = Gson().fromJson(AppPrefs.getStringPref("userModel",this),UserModel::class.java)

        // The operator list is requested once per activity creation. Its response fills
        // mobileRechargeModalArrayList for the picker.
        operatorApi("gas", AppPrefs.getStringPref("deviceId",this).toString(), AppPrefs.getStringPref("deviceName",this).toString(),
            userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)

        tvOperatorNameRec.setOnClickListener{

            ShowBottomSheet()

        }

        // Looks up the ANDROID_ID key through Settings.System, and the result feeds the deviceId
        // field.
        this.deviceId = Settings.System.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID)
        Log.e("DEVICE ID",""+this.deviceId)
        deviceNameDet= getDeviceName()
        Log.e("DEVICE Name",""+deviceNameDet)

        // Checks run in order: number, then amount, then operator. Only the first empty field gets
        // focus and an error, and only when all three hold text does the confirm dialog open.
        btnRecharge.setOnClickListener{

            if(etGasNumber.text.toString().length==0){

                etGasNumber.requestFocus()
                etGasNumber.setError("Invalid Gas Number")

            } else if(etGasAmount.text.toString().length==0){

                etGasAmount.requestFocus()
                etGasAmount.setError("Invalid Amount")

            } else if(tvOperatorNameRec.text.toString().length==0){

                tvOperatorNameRec.requestFocus()
                tvOperatorNameRec.setError("Invalid Operator")

            }else{

                showConfirmPaymentDialog()
            }
        }

    }

    /**
     * Shares one pattern with the other three request helpers: show the progress bar, then either
     * send the request or, when offline, hide the bar and toast. On success the bar is hidden
     * later, in the response handler.
     */
    private fun operatorApi(operator_type: String?, deviceId: String?, deviceName: String?,pin:String,pass:String,cus_mobile:String,cus_type:String) {

        progress_bar.visibility = View.VISIBLE

        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, OPERATORS_API, this).operatornames(operator_type,deviceId,deviceName,pin,pass,cus_mobile,cus_type)
        } else {

            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this,"Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmPinApi(mobile: String?, pin: String?, deviceId: String?, deviceName: String?,pass:String,cus_mobile:String,cus_type:String){

        progress_bar.visibility = View.VISIBLE

        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, CONFIRMPIN_API, this).confirmPin(mobile,pin,deviceId,deviceName,pass,cus_mobile,cus_type)
        } else {

            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this,"Internet Error", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Its response decides the next step. A true status means a matching recharge already exists,
     * and anything else goes on to rechargeAPi.
     */
    private fun checkIfSameRecharge(cus_id: String?, mobileNo: String?, amount: String?, deviceId: String?,
                                    deviceName: String?,pin:String,pass:String,cus_mobile:String,cus_type:String){

        progress_bar.visibility = View.VISIBLE

        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, CHECKSAMERECHARGE_API, this).checkSameRecharge(cus_id,mobileNo,amount,deviceId,deviceName,pin,pass,cus_mobile,cus_type)
        } else {

            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this,"Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun rechargeAPi(cus_id:String,mobileNo: String?, amount: String?, opt: String?,
                            agent_id:String,deviceId: String?, deviceName: String?,pin:String,pass:String,cus_mobile:String){

        progress_bar.visibility = View.VISIBLE

        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, RECHARGE_API, this).mobileRecharge(cus_id,mobileNo,amount,opt,
                agent_id,deviceId,deviceName,pin,pass,cus_mobile)
        } else {

            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this,"Internet Error", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Each branch expects result to be a JSON object with a "status" string. The test is a
     * substring match, so "true" passes while "1" or "True" does not. Flags are matched one by
     * one, and at most one branch runs per call.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {

        if (flag == OPERATORS_API) {

            Log.e("OPERATORS_API", "" + result)

            val main = JSONObject(result)
            val status = main.getString("status")
            Log.e("status", "" + status)

            if (status.contains("true")) {

                progress_bar.visibility = View.INVISIBLE

                val jsonArray = main.getJSONArray("result")

                // Appends one MobileRechargeModal per array entry. Gson maps the entry's JSON
                // fields onto the model.
                for (i in 0 until jsonArray.length()) {

                    val subr = jsonArray.getJSONObject(i)

                    Log.e("operator_name ", "" + subr.getString("operatorname"))

                    val mobileRechargeModal = Gson().fromJson(subr.toString(), MobileRechargeModal::class.java)

                    mobileRechargeModalArrayList.add(mobileRechargeModal)
                }

            } else {

                progress_bar.visibility = View.INVISIBLE

            }
        }

        if (flag == CHECKSAMERECHARGE_API) {

            Log.e("CHECKSAMERECHARGE_API", "" + result)

            val main = JSONObject(result)
            val status = main.getString("status")
            Log.e("status", "" + status)

            // A true status here means a duplicate was found. The server text is shown and the
            // entered fields are cleared instead of recharging.
            if (status.contains("true")) {


                val mess = main.getString("result")
                progress_bar.visibility = View.INVISIBLE

                showFailedRechargeDialog(mess)




            } else {


                // Reads the number and amount from the fields as they are when the response
                // arrives, not when the PIN was confirmed. The progress bar stays visible because
                // rechargeAPi shows it again.
                rechargeAPi(userModel.cus_id,etGasNumber.text.toString(),etGasAmount.text.toString(),operator_code,userModel.cus_type,
                    deviceId, deviceNameDet.toString(), userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile)

            }
        }

        if (flag == CONFIRMPIN_API) {

            Log.e("CONFIRMPIN_API", "" + result)

            val main = JSONObject(result)
            val status = main.getString("status")
            val mess = main.getString("message")
            Log.e("status", "" + status)
            Log.e("message", "" + mess)

            // Only after a good PIN is the duplicate check sent. Both branches dismiss the PIN
            // dialog, which confirmPin has already dismissed when it sent the request.
            if (status.contains("true")) {

                progress_bar.visibility = View.INVISIBLE

                // Check for a duplicate recharge before recharging

                checkIfSameRecharge(
                    userModel.cus_id,
                    etGasNumber.text.toString(),
                    etGasAmount.text.toString(),
                    AppPrefs.getStringPref("deviceId",this).toString(),
                    AppPrefs.getStringPref("deviceName",this).toString(),
                    userModel.cus_pin,
                    userModel.cus_pass,
                    userModel.cus_mobile,
                    userModel.cus_type)
                dialog.dismiss()

            } else {

                progress_bar.visibility = View.INVISIBLE
                toast(mess)
                dialog.dismiss()
            }
        }

        if (flag == RECHARGE_API) {

            Log.e("RECHARGE_API", "" + result)

            val main = JSONObject(result)
            val status = main.getString("status")
            Log.e("status", "" + status)

            // Both outcomes read result.mess and show it in the same status dialog, so success and
            // failure differ only in the server message.
            if (status.contains("true")) {

                progress_bar.visibility = View.INVISIBLE

                var result = main.getJSONObject("result")
                val mess = result.getString("mess")

                showSuccessRechargeDialog(mess)

            } else {

                progress_bar.visibility = View.INVISIBLE

                var result = main.getJSONObject("result")
                val mess = result.getString("mess")

                showSuccessRechargeDialog(mess)
            }
        }

        if (flag == MOBILEOFFERS_API) {

            Log.e("MOBILEOFFERS_API", "" + result)

            val main = JSONObject(result)
            val status = main.getString("status")
            Log.e("status", "" + status)

            // Offers sit under result.records, one level deeper than the operator list. The offers
            // sheet opens only after every entry has been added.
            if (status.contains("true")) {

                progress_bar.visibility = View.INVISIBLE

                val result = main.getJSONObject("result")

                val jsonArray = result.getJSONArray("records")

                for (i in 0 until jsonArray.length()) {

                    val subr = jsonArray.getJSONObject(i)

                    Log.e("price", "" + subr.getString("rs"))

                    val offersModal = Gson().fromJson(subr.toString(), OfferSModel::class.java)

                    offersModalArrayList.add(offersModal)
                }

                ShowBottomSheetOffers()

            } else {

                progress_bar.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Clearing all three fields means the next recharge attempt fails validation until an operator
     * is picked again.
     */
    private fun showFailedRechargeDialog( responsev: String?) {

        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle("Attention!")
        alertDialog.setMessage(responsev)
        alertDialog.setCancelable(true)
        alertDialog.setPositiveButton(
            "OK"
        ) { dialog, which ->

            etGasNumber.setText("")
            etGasAmount.setText("")
            tvOperatorNameRec.setText("")
            dialog.cancel()
        }
        val alert: AlertDialog =alertDialog.create()
        alert.show()
    }

    /**
     * The OK button opens the PIN dialog. Nothing is sent to the server until a PIN is entered
     * there.
     */
    private fun showConfirmPaymentDialog() {

        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)

        alertDialog.setTitle("Attention!")
        alertDialog.setMessage("Do you want to Proceed Recharge for "+etGasNumber.text+"?")
        alertDialog.setCancelable(true)
        alertDialog.setPositiveButton(
            "OK"
        ) { dialog, _ ->

            confirmPin()

            dialog.cancel()

        }
        alertDialog.setNegativeButton(
            "CANCEL"
        ) { dialog, _ ->

            dialog.cancel()
        }

        val alert: AlertDialog =alertDialog.create()
        alert.show()
    }

    /**
     * Not cancelable, so OK is the only way out. OK clears the fields, opens the recharge history
     * and finishes this activity, which drops it from the back stack.
     */
    private fun showSuccessRechargeDialog(response: String?) {

        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle("Request Status")
        alertDialog.setMessage("" + response)
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton(
            "OK"
        ) { dialog, _ ->

            etGasNumber.setText("")
            etGasAmount.setText("")
            tvOperatorNameRec.setText("")
            dialog.cancel()

            val intent = Intent(this, RechargeHistoryActivity::class.java)
            startActivity(intent)
            finish()
        }
        val alert: AlertDialog =alertDialog.create()
        alert.show()
    }

    /**
     * A new adapter and sheet are built on each tap, all over the same shared operator list.
     */
    private fun ShowBottomSheet() {
        val view: View = this.layoutInflater.inflate(R.layout.layout_list_bottomsheet, null)
        view.rvspinner.layoutManager = LinearLayoutManager(this)

        operatorAdapter = OperatorListAdapter(view.rvspinner.context, mobileRechargeModalArrayList, this)

        view.rvspinner.adapter = operatorAdapter

        bottomSheetDialog = BottomSheetDialog(this,R.style.SheetDialog)
        bottomSheetDialog!!.setContentView(view)
        // The parent exists only after setContentView, so the cast and BottomSheetBehavior.from
        // must come after it. The peek height of 600 is in pixels.
        val bottomSheet = view.parent as View
        val bottomSheetBehavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(bottomSheet)
        bottomSheetBehavior.peekHeight = 600
        bottomSheetDialog!!.show()

    }

    private fun ShowBottomSheetOffers() {
        val view: View = this.layoutInflater.inflate(R.layout.layout_dialog_offers, null)
        view.rvOffers.layoutManager = LinearLayoutManager(this)
        offerDetailsAdapter = OfferDetailsAdapter(view.rvOffers.context, offersModalArrayList, this)
        view.rvOffers.adapter = offerDetailsAdapter

        // The close listener reads bottomSheetDialogOffers when tapped, by which point the
        // assignment below has run.
        view.ivCloseTab.setOnClickListener {

            bottomSheetDialogOffers!!.dismiss()
        }

        bottomSheetDialogOffers = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialogOffers!!.setContentView(view)
        val bottomSheet = view.parent as View
        val bottomSheetBehavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(bottomSheet)
        bottomSheetBehavior.peekHeight = 1000
        bottomSheetDialogOffers!!.show()
    }

    /**
     * Called by OperatorListAdapter when an operator is chosen. The opcodenew and operatorname
     * fields must be non-null, or the !! throws. Codes are trimmed, so " 12 " is stored as "12".
     */
    override fun onClickAtOKButton(mobileRechargeModal: MobileRechargeModal?) {

        if (mobileRechargeModal != null) {

            tvOperatorNameRec.text = mobileRechargeModal.operatorname

            operator_code = mobileRechargeModal.opcodenew!!.trim()
            opName = mobileRechargeModal.operatorname!!.trim()

            // The logo URL is IMAGE_URL with operator_image appended, with no separator added
            // between them.
            Glide
                .with(this)
                .load(AppApiUrl.IMAGE_URL+mobileRechargeModal.operator_image)
                .into(ivOperator)

            bottomSheetDialog!!.dismiss()

        }
    }

    /**
     * Called by OfferDetailsAdapter. The offer's rs value replaces the amount field, and the user
     * can still edit it afterwards.
     */
    override fun onClickAtOKButton(offerSModel: OfferSModel?) {

        if (offerSModel != null) {

            etGasAmount.setText(offerSModel.rs)

            bottomSheetDialogOffers!!.dismiss()

        }
    }

    /**
     * The PIN dialog cannot be cancelled by back or by an outside tap. It closes only through its
     * Cancel text or a non-empty confirm.
     */
    fun confirmPin() {
        dialog = Dialog(this, R.style.ThemeOverlay_MaterialComponents_Dialog)
        // Android requires the no-title feature to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.layout_dialog_confirmpin)

        dialog.findViewById<EditText>(R.id.etPin).requestFocus()

        dialog.findViewById<TextView>(R.id.tvDialogCancel).setOnClickListener {
            dialog.dismiss()
        }

        // Asks for the soft keyboard to show as soon as the dialog opens, with focus already on
        // the PIN field.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.findViewById<TextView>(R.id.tvConfirmPin).setOnClickListener {

            if(dialog.findViewById<EditText>(R.id.etPin).text.toString().length==0){

                dialog.findViewById<EditText>(R.id.etPin).requestFocus()
                dialog.findViewById<EditText>(R.id.etPin).setError("Please Enter Pin")

            }else{

                // The PIN check sends cus_mobile twice, once as the mobile argument and once as
                // cus_mobile. The device id and name come from AppPrefs.
                confirmPinApi(userModel.cus_mobile, dialog.findViewById<EditText>(R.id.etPin).text.toString(),
                    AppPrefs.getStringPref("deviceId",this).toString(), AppPrefs.getStringPref("deviceName",this).toString()
                    ,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)
                dialog.dismiss()
            }

        }

        dialog.show()
    }

    /**
     * Avoids repeating the maker name. With manufacturer "Maker", model "Maker Z5" gives "Maker
     * Z5" and model "Z5" gives "Maker Z5". The prefix test is case-sensitive.
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

}
