/*
 * Runs a bill recharge for one service type, chosen by the operatorType and layoutId overrides. On
 * start it loads the operator list for that type. The user then picks an operator from a bottom
 * sheet, enters number and amount, confirms in a dialog and enters a PIN. All replies come through
 * the one callback and chain the requests. A successful CONFIRMPIN_API reply starts
 * CHECKSAMERECHARGE_API, and a non-true status from that starts RECHARGE_API. The RECHARGE_API
 * reply is shown in a dialog that opens RechargeHistoryActivity and finishes this screen.
 * operator_code, set by an operator pick, must exist before the recharge step runs.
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
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.network_calls.AppApiUrl
import com.obrirel.jainmoneypay.recyclerview_adapters.OperatorListAdapter
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs
import com.obrirel.jainmoneypay.utils.toast

import kotlinx.android.synthetic.main.activity_dth_recharge.*
import kotlinx.android.synthetic.main.layout_list_bottomsheet.view.*

import org.json.JSONObject

/** The DTH screen; ElectricityRechargeActivity is the same flow with its own layout and service type. */
open class DthRechargeActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener,
    OperatorListAdapter.ListAdapterListener {

    /**
     * Filled from the OPERATORS_API reply and passed by reference to the bottom sheet adapter; it
     * is only appended to, never cleared.
     */
    var mobileRechargeModalArrayList = ArrayList<MobileRechargeModal>()
    /**
     * Tags that route each reply in onAPICallCompleteListner; each helper passes its own tag to
     * AppApiCalls.
     */
    private val OPERATORS_API = "OPERATORS_API"
    private val CHECKSAMERECHARGE_API = "CHECKSAMERECHARGE_API"
    private val RECHARGE_API = "RECHARGE_API"
    private val CONFIRMPIN_API = "CONFIRMPIN_API"
    /**
     * The PIN dialog, created by confirmPin; the CONFIRMPIN_API branch dismisses it, so that
     * branch relies on confirmPin having run first.
     */
    lateinit var dialog: Dialog
    lateinit var userModel: UserModel
    lateinit var operatorAdapter: OperatorListAdapter
    var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Read from ANDROID_ID in onCreate and sent only with the final recharge request; the earlier
     * requests send the stored "deviceId" pref instead.
     */
    var deviceId: String = ""
    var deviceNameDet: String? = ""
    /**
     * Set only by onClickAtOKButton; reading it before an operator is picked throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var operator_code: String
    /**
     * Subclasses override this and layoutId to reuse the whole flow; both are read in onCreate,
     * after construction, so the overriding values are already in place.
     */
    protected open val operatorType = "dth"
    protected open val layoutId = R.layout.activity_dth_recharge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 23 and above get a black status bar; API 21 and 22 get the light-status-bar flag
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.black, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        // Window flags are set before the content view; the views used below exist only after this
        // call.
        setContentView(layoutId)

        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this))
        custToolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener {
            onBackPressed()
        }

        userModel = Gson().fromJson(AppPrefs.getStringPref("userModel", this), UserModel::class.java)

        // Requested at once so the operator list can fill before the sheet is opened.
        operatorApi(operatorType, AppPrefs.getStringPref("deviceId", this).toString(), AppPrefs.getStringPref("deviceName", this).toString(),
            userModel.cus_pin, userModel.cus_pass, userModel.cus_mobile, userModel.cus_type)

        tvOperatorNameRec.setOnClickListener {
            ShowBottomSheet()
        }

        // Kept for the recharge request, together with the name built by getDeviceName.
        deviceId = Settings.System.getString(contentResolver, Settings.Secure.ANDROID_ID)
        Log.e("DEVICE ID", "" + deviceId)
        deviceNameDet = getDeviceName()
        Log.e("DEVICE Name", "" + deviceNameDet)

        btnRecharge.setOnClickListener {
            // The checks run in order and stop at the first empty field; the operator text is set
            // only by an operator pick and cleared by the result dialogs.
            if (etBillNumber.text.toString().isEmpty()) {
                etBillNumber.requestFocus()
                etBillNumber.setError("Invalid Number")
            } else if (etBillAmount.text.toString().isEmpty()) {
                etBillAmount.requestFocus()
                etBillAmount.setError("Invalid Amount")
            } else if (tvOperatorNameRec.text.toString().isEmpty()) {
                tvOperatorNameRec.requestFocus()
                tvOperatorNameRec.setError("Invalid Operator")
            } else {
                // Passing validation only opens the confirm dialog; no request is made before the
                // PIN step.
                showConfirmPaymentDialog()
            }
        }
    }

    /**
     * Each request helper shows the progress bar first and hides it again only when offline;
     * otherwise the matching callback branch hides it.
     */
    private fun operatorApi(operator_type: String?, deviceId: String?, deviceName: String?, pin: String, pass: String, cus_mobile: String, cus_type: String) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, OPERATORS_API, this).operatornames(operator_type, deviceId, deviceName, pin, pass, cus_mobile, cus_type)
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmPinApi(mobile: String?, pin: String?, deviceId: String?, deviceName: String?, pass: String, cus_mobile: String, cus_type: String) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, CONFIRMPIN_API, this).confirmPin(mobile, pin, deviceId, deviceName, pass, cus_mobile, cus_type)
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun checkIfSameRecharge(cus_id: String?, mobileNo: String?, amount: String?, deviceId: String?,
                                    deviceName: String?, pin: String, pass: String, cus_mobile: String, cus_type: String) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, CHECKSAMERECHARGE_API, this).checkSameRecharge(cus_id, mobileNo, amount, deviceId, deviceName, pin, pass, cus_mobile, cus_type)
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun rechargeAPi(cus_id: String, mobileNo: String?, amount: String?, opt: String?,
                            cus_type: String, deviceId: String?, deviceName: String?, pin: String, pass: String, cus_mobile: String) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable) {
            AppApiCalls(this, RECHARGE_API, this).mobileRecharge(cus_id, mobileNo, amount, opt,
                cus_type, deviceId, deviceName, pin, pass, cus_mobile)
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * All four replies arrive here, and each branch compares the flag with its own tag, so one
     * branch runs per reply.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {

        if (flag == OPERATORS_API) {
            Log.e("OPERATORS_API", "" + result)
            val main = JSONObject(result)
            val status = main.getString("status")
            progress_bar.visibility = View.INVISIBLE
            // A status without "true" leaves the list empty with no message, so the operator sheet
            // opens empty.
            if (status.contains("true")) {
                val jsonArray = main.getJSONArray("result")
                for (i in 0 until jsonArray.length()) {
                    val subr = jsonArray.getJSONObject(i)
                    // Each result object becomes one MobileRechargeModal through Gson, in the
                    // server's order.
                    mobileRechargeModalArrayList.add(Gson().fromJson(subr.toString(), MobileRechargeModal::class.java))
                }
            }
        }

        if (flag == CHECKSAMERECHARGE_API) {
            Log.e("CHECKSAMERECHARGE_API", "" + result)
            val main = JSONObject(result)
            val status = main.getString("status")
            // "true" means the same recharge was already made: warn instead of recharging
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE
                showFailedRechargeDialog(main.getString("result"))
            } else {
                // The progress bar stays visible on this path because rechargeAPi shows it again
                // and the RECHARGE_API branch hides it.
                rechargeAPi(userModel.cus_id, etBillNumber.text.toString(), etBillAmount.text.toString(), operator_code,
                    userModel.cus_type, deviceId, deviceNameDet.toString(), userModel.cus_pin, userModel.cus_pass, userModel.cus_mobile)
            }
        }

        if (flag == CONFIRMPIN_API) {
            Log.e("CONFIRMPIN_API", "" + result)
            val main = JSONObject(result)
            val status = main.getString("status")
            val mess = main.getString("message")
            progress_bar.visibility = View.INVISIBLE
            // A valid PIN leads to the duplicate check, not straight to the recharge; a rejected
            // PIN only toasts the server's message and the flow stops.
            if (status.contains("true")) {
                checkIfSameRecharge(userModel.cus_id, etBillNumber.text.toString(), etBillAmount.text.toString(),
                    AppPrefs.getStringPref("deviceId", this).toString(), AppPrefs.getStringPref("deviceName", this).toString(),
                    userModel.cus_pin, userModel.cus_pass, userModel.cus_mobile, userModel.cus_type)
            } else {
                toast(mess)
            }
            dialog.dismiss()
        }

        if (flag == RECHARGE_API) {
            Log.e("RECHARGE_API", "" + result)
            val main = JSONObject(result)
            progress_bar.visibility = View.INVISIBLE
            // No status is read here; the "mess" text inside the "result" object is shown as the
            // outcome, and getJSONObject throws if "result" is not an object.
            showSuccessRechargeDialog(main.getJSONObject("result").getString("mess"))
        }
    }

    /**
     * Clears number, amount and operator text, so validation blocks a resubmit until all three are
     * entered again; operator_code keeps the last pick.
     */
    private fun showFailedRechargeDialog(responsev: String?) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle("Attention!")
        alertDialog.setMessage(responsev)
        alertDialog.setCancelable(true)
        alertDialog.setPositiveButton("OK") { dialog, _ ->
            etBillNumber.setText("")
            etBillAmount.setText("")
            tvOperatorNameRec.setText("")
            dialog.cancel()
        }
        alertDialog.create().show()
    }

    /**
     * OK starts the PIN dialog; CANCEL only closes it and leaves the fields for editing.
     */
    private fun showConfirmPaymentDialog() {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle("Attention!")
        alertDialog.setMessage("Do you want to Proceed Recharge for " + etBillNumber.text + "?")
        alertDialog.setCancelable(true)
        alertDialog.setPositiveButton("OK") { dialog, _ ->
            confirmPin()
            dialog.cancel()
        }
        alertDialog.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.cancel()
        }
        alertDialog.create().show()
    }

    /**
     * Cannot be cancelled; OK clears the form, opens RechargeHistoryActivity and finishes this
     * screen, so back does not return to it.
     */
    private fun showSuccessRechargeDialog(response: String?) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle("Request Status")
        alertDialog.setMessage("" + response)
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton("OK") { dialog, _ ->
            etBillNumber.setText("")
            etBillAmount.setText("")
            tvOperatorNameRec.setText("")
            dialog.cancel()
            startActivity(Intent(this, RechargeHistoryActivity::class.java))
            finish()
        }
        alertDialog.create().show()
    }

    /**
     * A new sheet and adapter are built on each open from the current list, so operators that
     * arrived after an earlier open appear the next time.
     */
    private fun ShowBottomSheet() {
        val view: View = layoutInflater.inflate(R.layout.layout_list_bottomsheet, null)
        view.rvspinner.layoutManager = LinearLayoutManager(this)
        operatorAdapter = OperatorListAdapter(view.rvspinner.context, mobileRechargeModalArrayList, this)
        view.rvspinner.adapter = operatorAdapter

        bottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialog!!.setContentView(view)
        // view.parent is the sheet's container only after setContentView; the peek height is given
        // in pixels.
        BottomSheetBehavior.from(view.parent as View).peekHeight = 600
        bottomSheetDialog!!.show()
    }

    /**
     * Called by OperatorListAdapter on a pick; a null pick does nothing, and opcodenew must be
     * non-null or the !! throws.
     */
    override fun onClickAtOKButton(mobileRechargeModal: MobileRechargeModal?) {
        if (mobileRechargeModal != null) {
            tvOperatorNameRec.text = mobileRechargeModal.operatorname
            operator_code = mobileRechargeModal.opcodenew!!.trim()
            Glide.with(this)
                .load(AppApiUrl.IMAGE_URL + mobileRechargeModal.operator_image)
                .into(ivOperator)
            // The sheet exists here because picks come only from the sheet opened by
            // ShowBottomSheet.
            bottomSheetDialog!!.dismiss()
        }
    }

    /**
     * Builds a new PIN dialog each time; back cannot close it, only its cancel view or a submitted
     * PIN.
     */
    fun confirmPin() {
        dialog = Dialog(this, R.style.ThemeOverlay_MaterialComponents_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.layout_dialog_confirmpin)
        val etPin = dialog.findViewById<EditText>(R.id.etPin)
        etPin.requestFocus()
        dialog.findViewById<TextView>(R.id.tvDialogCancel).setOnClickListener {
            dialog.dismiss()
        }
        // Asks for the keyboard to open with the dialog, since etPin already has focus.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.findViewById<TextView>(R.id.tvConfirmPin).setOnClickListener {
            if (etPin.text.toString().isEmpty()) {
                etPin.requestFocus()
                etPin.setError("Please Enter Pin")
            } else {
                // The PIN goes with the user's mobile, and the dialog closes at once while the
                // CONFIRMPIN_API request is pending.
                confirmPinApi(userModel.cus_mobile, etPin.text.toString(),
                    AppPrefs.getStringPref("deviceId", this).toString(), AppPrefs.getStringPref("deviceName", this).toString(),
                    userModel.cus_pass, userModel.cus_mobile, userModel.cus_type)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * startsWith is case-sensitive: manufacturer "Maker" with model "Maker 5" gives "Maker 5", but
     * with model "maker 5" it gives "Maker maker 5".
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
