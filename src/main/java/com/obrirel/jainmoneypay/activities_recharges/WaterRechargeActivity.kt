/*
 * Runs a water bill payment screen that loads the water operator list on start, lets the user pick
 * an operator from a bottom sheet, and checks the consumer number, amount and operator before
 * asking for confirmation. A payment is a chain of asynchronous AppApiCalls requests: PIN check,
 * then duplicate-recharge check, then the recharge itself. Each request is started from the
 * response handler of the one before it. All responses arrive in onAPICallCompleteListner, which
 * tells them apart by a string flag. Operators and offers are kept in shared lists that the bottom
 * sheets display. The chosen operator's code is held in a field until the recharge request, and a
 * finished recharge opens RechargeHistoryActivity and closes this screen.
 */
package com.obrirel.jainmoneypay.activities_recharges

import android.app.Dialog
import android.content.DialogInterface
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
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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

import org.json.JSONObject

/**
 * Serves as the callback target for API completion and for two adapter selection events. Both
 * selection events are named onClickAtOKButton and differ only by parameter type, so Kotlin
 * overload resolution routes operator picks and offer picks to separate methods.
 */
class WaterRechargeActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener, OperatorListAdapter.ListAdapterListener, OfferDetailsAdapter.ListAdapterListener {

    /**
     * Replaced with a new adapter every time ShowBottomSheet runs, wrapping the same shared
     * operator list.
     */
    lateinit var operatorAdapter: OperatorListAdapter
    var bottomSheetDialog: BottomSheetDialog? = null

    /**
     * Filled by the OPERATORS_API response with one entry per element of the result array, and
     * read by the operator bottom sheet.
     */
    var mobileRechargeModalArrayList = ArrayList<MobileRechargeModal>()
    /**
     * Each MOBILEOFFERS_API response appends its records here before the offers sheet opens.
     */
    var offersModalArrayList = ArrayList<OfferSModel>()
    var bottomSheetDialogOffers: BottomSheetDialog? = null
    lateinit var offerDetailsAdapter: OfferDetailsAdapter
    /**
     * Set only by the operator selection callback and read when the duplicate check passes.
     * Because it is lateinit, reading it before any operator was picked throws
     * UninitializedPropertyAccessException. The button's check on the operator label guards this,
     * since that callback fills the label and this field together.
     */
    private lateinit var operator_code: String
    /**
     * Each request is built with one of these flags, and onAPICallCompleteListner compares the
     * flag it receives against them to decide which branch handles the result.
     */
    private val OPERATORS_API = "OPERATORS_API"
    private val MOBILEOFFERS_API = "MOBILEOFFERS_API"
    private val CHECKSAMERECHARGE_API = "CHECKSAMERECHARGE_API"
    private val RECHARGE_API = "RECHARGE_API"
    private val CONFIRMPIN_API = "CONFIRMPIN_API"
    /**
     * Parsed from the JSON stored under "userModel" in onCreate, and supplies the customer id,
     * PIN, password, mobile and type for every request.
     */
    lateinit var userModel: UserModel
    private var opName: String? = null
    /**
     * Taken from the platform's ANDROID_ID setting. Only the recharge request uses it; the other
     * requests send the "deviceId" preference instead.
     */
    var deviceId: String = ""
    var deviceNameDet: String? = ""

    lateinit var dialogBuilder: AlertDialog

    /**
     * The PIN entry dialog. It is assigned in confirmPin and dismissed again by the CONFIRMPIN_API
     * branch, which is safe to do because that request can only be started from inside this
     * dialog.
     */
    lateinit var dialog: Dialog


    lateinit var dialogBuilderScratch: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 23 and above the status bar is painted black. On 21–22 only the light-status-bar
        // flag and system bar drawing are requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.black, this.theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        }
        setContentView(R.layout.activity_water_recharge)
        val rl_main = findViewById<RelativeLayout>(R.id.rl_main)
        // The "theme" preference holds a drawable resource id that is used directly as the root
        // background.
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this))
        findViewById<Toolbar>(R.id.custToolbar).findViewById<ImageView>(R.id.ivBackBtn)
            .setOnClickListener {
                onBackPressed()
            }

        val gson = Gson()
        // Must run before operatorApi, because the request reads its credentials from userModel.
        userModel = gson.fromJson(
            AppPrefs.getStringPref("userModel", this),
            UserModel::class.java)
        // The operator list is requested as soon as the screen opens. It arrives asynchronously,
        // so an early tap on the operator label shows only what has loaded so far. Prefixing with
        // "" makes the preference values non-null Strings; a null preference becomes the text
        // "null".
        operatorApi("water", "" + AppPrefs.getStringPref("deviceId", this),
            "" + AppPrefs.getStringPref("deviceName", this), userModel.cus_pin, userModel.cus_pass,
            userModel.cus_mobile, userModel.cus_type)
        findViewById<TextView>(R.id.tvOperatorNameRec).setOnClickListener {
            ShowBottomSheet()
        }
        this.deviceId = Settings.System.getString(contentResolver, Settings.Secure.ANDROID_ID)
        Log.e("DEVICE ID", "" + this.deviceId)

        deviceNameDet = getDeviceName()
        Log.e("DEVICE Name", "" + deviceNameDet)
        // Fields are checked in order: number, then amount, then operator. The first empty one
        // gets focus and an error, and the later checks are skipped. Only emptiness is tested, so
        // an amount of "0" still reaches the confirmation dialog.
        findViewById<Button>(R.id.btnRecharge).setOnClickListener {
            when {
                findViewById<EditText>(R.id.etWaterConsumerNumber).text.toString().isEmpty() -> {
                    findViewById<EditText>(R.id.etWaterConsumerNumber).requestFocus()
                    findViewById<EditText>(R.id.etWaterConsumerNumber).error =
                        "Invalid Water Number"

                }
                findViewById<EditText>(R.id.etWaterAmount).text.toString().isEmpty() -> {
                    findViewById<EditText>(R.id.etWaterAmount).requestFocus()
                    findViewById<EditText>(R.id.etWaterAmount).error = "Invalid Amount"

                }
                findViewById<TextView>(R.id.tvOperatorNameRec).text.toString().isEmpty() -> {
                    findViewById<TextView>(R.id.tvOperatorNameRec).requestFocus()
                    findViewById<TextView>(R.id.tvOperatorNameRec).error = "Invalid Operator"

                }
                else -> {
                    showConfirmPaymentDialog()
                }
            }
        }
    }

    /**
     * Shows the progress bar and sends the request when a network is available. Otherwise it hides
     * the bar and shows a toast. The bar stays visible until the OPERATORS_API branch hides it.
     * The other request methods below follow the same pattern.
     */
    private fun operatorApi(
        operator_type: String,
        deviceId: String,
        deviceName: String,
        cus_pin: String,
        cus_pass: String,
        cus_mobile: String,
        cus_type: String,
    ) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, OPERATORS_API, this).operatornames(operator_type, deviceId,
                deviceName,
                cus_pin,
                cus_pass,
                cus_mobile,
                cus_type)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The caller passes userModel.cus_mobile as both mobile and cus_mobile. The result drives the
     * rest of the payment chain.
     */
    private fun confirmPinApi(
        mobile: String,
        pin: String,
        deviceId: String,
        deviceName: String,
        cus_pass: String,
        cus_mobile: String,
        cus_type: String,
    ) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, CONFIRMPIN_API, this).confirmPin(mobile,
                pin,
                deviceId,
                deviceName,
                cus_pass,
                cus_mobile,
                cus_type)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the server whether the same number and amount were already recharged. The
     * CHECKSAMERECHARGE_API branch uses the answer to either stop or continue.
     */
    private fun checkIfSameRecharge(
        cus_id: String,
        number: String,
        amount: String,
        deviceId: String,
        deviceName: String,
        cus_pin: String,
        cus_pass: String,
        cus_mobile: String,
        cus_type: String,
    ) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, CHECKSAMERECHARGE_API, this).checkSameRecharge(cus_id,
                number,
                amount,
                deviceId,
                deviceName,
                cus_pin,
                cus_pass,
                cus_mobile,
                cus_type)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the water payment through AppApiCalls.mobileRecharge. Its parameter order (operator
     * and cus_type before the device fields) differs from checkIfSameRecharge, so callers must
     * match it position by position.
     */
    private fun rechargeAPi(
        cus_id: String,
        number: String,
        amount: String,
        operator: String,
        cus_type: String,
        deviceId: String,
        deviceNameDet: String,
        cus_pin: String,
        cus_pass: String,
        cus_mobile: String,
    ) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, RECHARGE_API, this).mobileRecharge(cus_id,
                number,
                amount,
                operator,
                cus_type,
                deviceId,
                deviceNameDet,
                cus_pin,
                cus_pass,
                cus_mobile)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Requests offers for a number and operator. The MOBILEOFFERS_API branch fills the offers list
     * and opens the offers sheet.
     */
    private fun offersApi(
        number: String,
        operator: String,
        deviceId: String,
        deviceName: String,
        cus_pin: String,
        cus_pass: String,
        cus_mobile: String,
        cus_type: String,
    ) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, MOBILEOFFERS_API, this).mobileOffers(number,
                operator,
                deviceId,
                deviceName,
                cus_pin,
                cus_pass,
                cus_mobile,
                cus_type)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The branches are separate ifs, but the flags are distinct, so exactly one runs per response.
     * Success is judged with contains: "true" passes and "false" does not. JSONObject.getString
     * throws JSONException when a key is absent, so each response must carry "status" and the keys
     * its branch reads.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag.equals(OPERATORS_API)) {
            Log.e("OPERATORS_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            if (status.contains("true")) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE

                // Each element of the result array is converted to MobileRechargeModal through
                // Gson and appended to the shared operator list. An unsuccessful status only hides
                // the progress bar.
                val dataArray = jsonObject.getJSONArray("result")
                val dataSize = dataArray.length()

                for (i in 0 until dataSize) {

                    val dataobj = dataArray.getJSONObject(i)
                    Log.e("operator_name ", dataobj.getString("operatorname"))

                    val data = Gson().fromJson(dataobj.toString(), MobileRechargeModal::class.java)
                    mobileRechargeModalArrayList.add(data)
                }

            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
            }
        }
        if (flag.equals(CHECKSAMERECHARGE_API)) {
            Log.e("CHECKSAMERECHARGE_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            // Here status "true" means a matching recharge already exists. The server's result
            // text is shown and the chain ends. Otherwise the recharge goes ahead, reading number
            // and amount from the fields at this moment rather than at confirmation time.
            if (status.contains("true")) {

                val message: String = jsonObject.getString("result")
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
                showFailedRechargeDialog(message)
            } else {
                rechargeAPi(userModel.cus_id,
                    findViewById<EditText>(R.id.etWaterConsumerNumber).text.toString(),
                    findViewById<EditText>(R.id.etWaterAmount).text.toString(),
                    operator_code,
                    userModel.cus_type,
                    deviceId,
                    deviceNameDet.toString(),
                    userModel.cus_pin,
                    userModel.cus_pass,
                    userModel.cus_mobile)
            }
        }

        if (flag.equals(CONFIRMPIN_API)) {
            Log.e("CONFIRMPIN_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            val message = jsonObject.getString("message")
            Log.e("status", status)
            Log.e("message", message)

            // Unlike the other branches, this reply carries its text under "message" rather than
            // "result". On success the duplicate check follows. On failure the text is shown as a
            // toast.
            if (status.contains("true")) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
                checkIfSameRecharge(userModel.cus_id,
                    findViewById<EditText>(R.id.etWaterConsumerNumber).text.toString(),
                    findViewById<EditText>(R.id.etWaterAmount).text.toString(),
                    "" + AppPrefs.getStringPref("deviceId", this@WaterRechargeActivity),
                    "" + AppPrefs.getStringPref("deviceName", this@WaterRechargeActivity),
                    userModel.cus_pin, userModel.cus_pass, userModel.cus_mobile, userModel.cus_type)
                dialog.dismiss()
            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
                toast(message)
                dialog.dismiss()
            }
        }
        // Both outcomes read result.mess, so "result" must be an object here, not the string the
        // duplicate check expects. Both outcomes show the same status dialog, which leads to the
        // history screen.
        if (flag.equals(RECHARGE_API)) {
            Log.e("RECHARGE_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            if (status.contains("true")) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE

                val messageObj = jsonObject.getJSONObject("result")
                val message: String = messageObj.getString("mess")
                showSuccessRechargeDialog(message)
            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
                val messageObj = jsonObject.getJSONObject("result")
                val message: String = messageObj.getString("mess")
                showSuccessRechargeDialog(message)
            }
        }
        if (flag.equals(MOBILEOFFERS_API)) {
            Log.e("MOBILEOFFERS_API", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            if (status.contains("true")) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE

                // Offers sit in result.records. Each entry's "rs" is its price, and the sheet
                // opens only after every record has been added.
                val jsonObjectR = jsonObject.getJSONObject("result")

                val dataArray = jsonObjectR.getJSONArray("records")
                val dataSize = dataArray.length()

                for (i in 0 until dataSize) {

                    val dataobj = dataArray.getJSONObject(i)
                    Log.e("price", dataobj.getString("rs"))

                    val data = Gson().fromJson(dataobj.toString(), OfferSModel::class.java)
                    offersModalArrayList.add(data)

                }
                ShowBottomSheetOffers()

            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Clicking OK clears the number, amount and operator label. operator_code keeps its last
     * value, but the empty label makes the button's check ask for an operator again.
     */
    private fun showFailedRechargeDialog(response: String) {

        val builder = AlertDialog.Builder(this@WaterRechargeActivity)
        builder.setTitle("Attention!")
        builder.setMessage(response)
        builder.setCancelable(true)
        builder.setPositiveButton("OK") { dialog: DialogInterface?, _: Int ->
            findViewById<EditText>(R.id.etWaterConsumerNumber).setText("")
            findViewById<EditText>(R.id.etWaterAmount).setText("")
            findViewById<TextView>(R.id.tvOperatorNameRec).setText("")
            dialog?.cancel()

        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()

    }

    /**
     * The prompt shows the entered consumer number. OK opens the PIN dialog, which starts the
     * request chain; CANCEL stops here.
     */
    private fun showConfirmPaymentDialog() {
        val builder = AlertDialog.Builder(this@WaterRechargeActivity)
        builder.setTitle("Attention!")
        builder.setMessage("Do you want to Proceed Recharge for " + findViewById<EditText>(R.id.etWaterConsumerNumber).text + "?")
        builder.setCancelable(true)
        builder.setPositiveButton("OK") { dialog: DialogInterface?, _: Int ->
            confirmPin()
            dialog?.cancel()
        }
        builder.setNegativeButton("CANCEL") { dialog: DialogInterface?, _: Int ->
            dialog?.cancel()
        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Not cancelable, so OK is the only way out. It clears the inputs, opens
     * RechargeHistoryActivity and finishes this activity, so Back does not return to the form.
     */
    private fun showSuccessRechargeDialog(response: String) {
        val builder = AlertDialog.Builder(this@WaterRechargeActivity)
        builder.setTitle("Request Status")
        builder.setMessage("" + response)
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialog: DialogInterface?, _: Int ->
            findViewById<EditText>(R.id.etWaterConsumerNumber).setText("")
            findViewById<EditText>(R.id.etWaterAmount).setText("")
            findViewById<TextView>(R.id.tvOperatorNameRec).setText("")
            dialog?.cancel()

            val intent = Intent(this@WaterRechargeActivity, RechargeHistoryActivity::class.java)
            startActivity(intent)
            finish()
        }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()

    }

    /**
     * Each call inflates a new sheet and adapter over the current operator list, showing whatever
     * entries the list holds at that moment.
     */
    private fun ShowBottomSheet() {
        val view: View = layoutInflater.inflate(R.layout.layout_list_bottomsheet, null)
        val rvspinner: RecyclerView = view.findViewById(R.id.rvspinner)

        rvspinner.layoutManager = LinearLayoutManager(this)

        operatorAdapter =
            OperatorListAdapter(rvspinner.context, mobileRechargeModalArrayList, this)

        rvspinner.adapter = operatorAdapter
        bottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialog!!.setContentView(view)
        // The view has a parent only after setContentView has attached it to the sheet container,
        // so these lines must follow that call.
        val parent = view.parent as View
        val bottomSheetBehavior = BottomSheetBehavior.from(parent)
        // Peek heights are in pixels, so the visible portion varies with screen density. The
        // offers sheet uses 1000.
        bottomSheetBehavior.peekHeight = 600
        bottomSheetDialog!!.show()
    }

    private fun ShowBottomSheetOffers() {
        val view: View = layoutInflater.inflate(R.layout.layout_dialog_offers, null)
        val rvOffers: RecyclerView = view.findViewById(R.id.rvOffers)

        rvOffers.layoutManager = LinearLayoutManager(this)

        offerDetailsAdapter = OfferDetailsAdapter(rvOffers.context, offersModalArrayList, this)

        rvOffers.adapter = offerDetailsAdapter

        // The lambda reads bottomSheetDialogOffers when clicked, not when it is created, so the
        // assignment below is already in place by then.
        view.findViewById<ImageView>(R.id.ivCloseTab).setOnClickListener {
            bottomSheetDialogOffers!!.dismiss()
        }
        bottomSheetDialogOffers = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialogOffers!!.setContentView(view)
        val parent = view.parent as View
        val bottomSheetBehavior = BottomSheetBehavior.from(parent)
        bottomSheetBehavior.peekHeight = 1000
        bottomSheetDialogOffers!!.show()
    }


    /**
     * Fills the label, operator_code and opName from the chosen entry, with each trimmed (" ABC "
     * becomes "ABC"). The !! operators throw if operatorname or opcodenew is null. The operator
     * logo is loaded by appending operator_image to AppApiUrl.IMAGE_URL.
     */
    override fun onClickAtOKButton(mobileRechargeModal: MobileRechargeModal?) {
        if (mobileRechargeModal != null) {
            findViewById<TextView>(R.id.tvOperatorNameRec).text =
                mobileRechargeModal.operatorname!!.trim()
            operator_code = mobileRechargeModal.opcodenew!!.trim()
            opName = mobileRechargeModal.operatorname!!.trim()
            Glide.with(this)
                .load(AppApiUrl.IMAGE_URL + mobileRechargeModal.operator_image)
                .into(findViewById<ImageView>(R.id.ivOperator))
            bottomSheetDialog!!.dismiss()
        }
    }

    /**
     * Copies the offer's rs value into the amount field. The user still has to confirm through the
     * recharge button.
     */
    override fun onClickAtOKButton(offerSModel: OfferSModel?) {
        if (offerSModel != null) {
            findViewById<EditText>(R.id.etWaterAmount).setText(offerSModel.rs)
            bottomSheetDialogOffers!!.dismiss()
        }
    }

    /**
     * Builds a new PIN dialog into the shared field on every call. Because it is not cancelable,
     * only the cancel label or a valid confirmation closes it. The soft keyboard is opened with
     * focus on the PIN field.
     */
    fun confirmPin() {
        dialog = Dialog(this, R.style.ThemeOverlay_MaterialComponents_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.layout_dialog_confirmpin)

        dialog.findViewById<EditText>(R.id.etPin).requestFocus()
        dialog.findViewById<TextView>(R.id.tvDialogCancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        dialog.findViewById<TextView>(R.id.tvConfirmPin).setOnClickListener {

            // An empty PIN shows an error and keeps the dialog open. Any non-empty text is sent to
            // the server as is.
            when {
                this.dialog.findViewById<EditText>(R.id.etPin).text.toString()
                    .isEmpty() -> {
                    this.dialog.findViewById<EditText>(R.id.etPin).requestFocus()
                    this.dialog.findViewById<EditText>(R.id.etPin).error = "Please Enter Pin"
                }
                else -> {
                    confirmPinApi(userModel.cus_mobile,
                        dialog.findViewById<EditText>(R.id.etPin).text.toString(),
                        "" + AppPrefs.getStringPref("deviceId", this),
                        "" + AppPrefs.getStringPref("deviceName", this),
                        userModel.cus_pass,
                        userModel.cus_mobile,
                        userModel.cus_type)
                    // The dialog closes right after the request is sent, before any reply. The
                    // CONFIRMPIN_API branch dismisses it again when the response arrives.
                    dialog.dismiss()
                }
            }


        }

        dialog.show()
    }

    /**
     * Avoids repeating the maker in the name. For example, manufacturer "Maker" with model "Maker
     * X1" gives "Maker X1", while model "X1" gives "Maker X1". The comparison is case-sensitive,
     * so "maker X1" would become "Maker maker X1".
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
