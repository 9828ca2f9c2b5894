/*
 * Shows the signed-in customer's profile, which it reads from a JSON user record in preferences,
 * with links to the theme, password and PIN screens and a two-step forgotten-PIN flow.
 * sendSmsforPin sends the first request, and its SEND_OTP reply opens the OTP dialog in
 * confirmOtp. That dialog's confirm button calls forgetpin, and its FORGET_PIN reply closes the
 * dialog and shows the server's message. Both replies come back through onAPICallCompleteListner,
 * told apart by the flag string. Each request shows root's progress bar, and each reply or offline
 * check hides it.
 */
package com.obrirel.jainmoneypay.fragments_bottom

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.activities_auth.ChangePasswordActivity
import com.obrirel.jainmoneypay.activities_auth.ChangePinActivity
import com.obrirel.jainmoneypay.activities_auth.ThemesActitvity
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs

import org.json.JSONObject

class ProfileFragment : Fragment(), AppApiCalls.OnAPICallCompleteListener {

    /**
     * Parsed from the "userModel" preference in onCreateView; the profile texts and both PIN
     * requests read its fields.
     */
    lateinit var userModel : UserModel
    /**
     * Kept after onCreateView returns so the request methods and the callback can reach the
     * progress bar and the snackbar anchor.
     */
    lateinit var root : View

    /**
     * Passed to AppApiCalls and handed back to the callback so it can tell which request replied.
     */
    private val SEND_OTP = "SEND_OTP"
    private val FORGET_PIN = "FORGET_PIN"
    /**
     * Filled in onCreateView; the OTP confirm step sends these two fields, while the first step
     * reads the deviceId and deviceName preferences instead.
     */
    var deviceId = ""
    var deviceNameDet = ""
    /**
     * Assigned only in confirmOtp; the FORGET_PIN branch dismisses it or marks its OTP field, so
     * confirmOtp must have run before that reply arrives.
     */
    lateinit var dialog : Dialog

    /**
     * Builds a fragment with an empty arguments bundle; as a member, it needs an existing instance
     * to be called.
     */
    fun newInstance() = ProfileFragment().apply {
        arguments = Bundle()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Must run before the views below are filled, since every customer field shown comes from
        // this model.
        userModel = Gson().fromJson(AppPrefs.getStringPref("userModel", requireContext()), UserModel::class.java)


        deviceId = Settings.System.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
        Log.e("DEVICE ID", "" + deviceId)

        deviceNameDet = getDeviceName().toString();
        Log.e("DEVICE Name", "" + deviceNameDet)

        root = inflater.inflate(R.layout.fragment_profile, container, false)

        // The theme preference holds a drawable resource id, which becomes the main layout's
        // background.
        root.findViewById<RelativeLayout>(R.id.rl_main).setBackgroundResource(AppPrefs.getIntPref("theme",context))

        root.findViewById<RelativeLayout>(R.id.rl_changeTheme).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(requireContext(), ThemesActitvity::class.java))
            }
        })

        root.findViewById<RelativeLayout>(R.id.rl_changePassword).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(requireContext(), ChangePasswordActivity::class.java))
            }
        })

        root.findViewById<RelativeLayout>(R.id.rl_changePin).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(requireContext(), ChangePinActivity::class.java))
            }
        })

        root.findViewById<TextView>(R.id.tvCusId).setText("Customer ID : "+userModel.cus_id)
        root.findViewById<TextView>(R.id.tvUserName).setText("Name : "+userModel.cus_name)
        root.findViewById<TextView>(R.id.tvUserMobile).setText("Mobile : "+userModel.cus_mobile)
        root.findViewById<TextView>(R.id.tvUserEmail).setText("Email : "+userModel.cus_email)
        root.findViewById<TextView>(R.id.tvCusType).setText("Customer Type : "+userModel.cus_type)

        root.findViewById<RelativeLayout>(R.id.rl_forgot_pin).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The server makes the OTP and sends it to the mobile; forgetpin carries the typed one back.
                sendSmsforPin(userModel.cus_mobile, AppPrefs.getStringPref("deviceId",context).toString(),
                    AppPrefs.getStringPref("deviceName",context).toString(), userModel.cus_pin, userModel.cus_pass,
                userModel.cus_mobile, userModel.cus_type)


            }
        })


        return root
    }


    /**
     * Step one: shows the spinner, then either sends the OTP request or, when offline, hides the
     * spinner again and shows a snackbar.
     */
    fun sendSmsforPin(mobile: String, deviceId:String, deviceName:String, pin:String, pass:String, cus_mobile:String, cus_type:String) {

        root.findViewById<ProgressBar>(R.id.progress_bar).visibility  = View.VISIBLE

        if (AppCommonMethods(context).isNetworkAvailable()) {
            AppApiCalls(requireContext(), SEND_OTP, this)
                .getpinotp(mobile, deviceId, deviceName, pin, pass, cus_mobile, cus_type)
        } else {
            root.findViewById<ProgressBar>(R.id.progress_bar).visibility  = View.INVISIBLE
            AppCommonMethods.onSNACK(root.findViewById(R.id.rl_main), "No Internet Connection")
        }
    }


    /**
     * Step two, called from the dialog's confirm button with the typed OTP; it shows the spinner
     * and handles being offline the same way sendSmsforPin does.
     */
    fun forgetpin(cus_id:String, otp:String, deviceId:String, deviceName:String, cus_type:String) {

        root.findViewById<ProgressBar>(R.id.progress_bar).visibility  = View.VISIBLE

        if (AppCommonMethods(context).isNetworkAvailable()) {
            AppApiCalls(requireContext(), FORGET_PIN, this)
                .forgetpin(cus_id, otp, deviceId, deviceName, cus_type)
        } else {
            root.findViewById<ProgressBar>(R.id.progress_bar).visibility  = View.INVISIBLE
            AppCommonMethods.onSNACK(root.findViewById(R.id.rl_main), "No Internet Connection")
        }
    }

    /**
     * Both branches parse result as JSON and read status with getString, so a body without status
     * throws. A status passes when it contains "true": "true" passes and "false" fails. A null
     * flag matches neither branch.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag.equals(SEND_OTP)) {
            Log.e("SEND_OTP", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)

            if (status.contains("true")){
                root.findViewById<ProgressBar>(R.id.progress_bar).visibility  = View.INVISIBLE
                confirmOtp()
            }else{
                // A failed OTP send only hides the spinner; no message is shown and no dialog
                // opens.
                root.findViewById<ProgressBar>(R.id.progress_bar).visibility  = View.INVISIBLE

            }

        }
        if (flag.equals(FORGET_PIN)) {
            Log.e("FORGET_PIN", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            val message = jsonObject.getString("message")
            Log.e("status", status)
            Log.e("message", message)

            if (status.contains("true")){
                root.findViewById<ProgressBar>(R.id.progress_bar).visibility  = View.INVISIBLE
                // Closes the OTP dialog before the success alert shows the server's message.
                dialog.dismiss()
                showForgotpin(message)
            }else{
                // A rejected OTP keeps the dialog open, with focus and an error on the OTP field,
                // so it can be retyped and confirmed again.
                root.findViewById<ProgressBar>(R.id.progress_bar).visibility  = View.INVISIBLE
                dialog.findViewById<EditText>(R.id.etOtp).requestFocus()
                dialog.findViewById<EditText>(R.id.etOtp).setError("Please Enter Valid OTP")
                Toast.makeText(requireContext(),"Oops! Something Went Wrong Please Try Again",Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * Each call builds a new non-cancelable dialog and replaces the dialog field; only the cancel
     * text closes it without a server reply.
     */
    fun confirmOtp() {
        dialog = Dialog(requireContext(), R.style.ThemeOverlay_MaterialComponents_Dialog)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.layout_dialog_confirmotp)
        dialog.findViewById<EditText>(R.id.etOtp).requestFocus()
        dialog.findViewById<TextView>(R.id.tvDialogCancel).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        val window: Window = dialog.getWindow()!!
        // Together with the focus request above, this asks for the soft keyboard, so the OTP can
        // be typed at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        dialog.findViewById<TextView>(R.id.tvConfirmOtp).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The server checks the OTP; the dialog stays open until it is accepted.
                forgetpin(userModel.cus_id, dialog.findViewById<EditText>(R.id.etOtp).getText().toString(),
                    deviceId, deviceNameDet, userModel.cus_type)

            }
        })
        dialog.show()
    }

    /**
     * Avoids repeating the maker: manufacturer M with model "M1" gives "M1", while model "Z3"
     * gives "M Z3".
     */
    fun getDeviceName(): String? {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else manufacturer + " " + model
    }

    /**
     * A cancelable success alert; OK only cancels it and changes nothing else in the fragment.
     */
    private fun showForgotpin(msg:String) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Success!")
        builder.setMessage(msg)
        builder.setCancelable(true)
        builder.setPositiveButton("OK") {
                dialog, which -> dialog.cancel()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }
}
