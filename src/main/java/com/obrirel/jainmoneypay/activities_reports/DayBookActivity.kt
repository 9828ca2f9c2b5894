/*
 * Fetches the logged-in user's day book for the current date and fills one summary card with the
 * date, balances, money in and out, and recharge count and total. onCreate formats today's date
 * and starts the USER_DAYBOOK request once. The callback hides the progress bar. It then fills the
 * views from the "result" array, or shows the server's message in a snackbar.
 */
package com.obrirel.jainmoneypay.activities_reports

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.models.UserDayBookModel
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs

import kotlinx.android.synthetic.main.activity_day_book.*

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DayBookActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
    private val USER_DAYBOOK = "USER_DAYBOOK"
    lateinit var userModel: UserModel
    /**
     * Holds the last row parsed from the reply; being lateinit, it has a value only after the
     * callback assigns it.
     */
    lateinit var userDayBook: UserDayBookModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_day_book)
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this@DayBookActivity))
        custToolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener { onBackPressed() }

        userModel = Gson().fromJson(AppPrefs.getStringPref("userModel", this@DayBookActivity), UserModel::class.java)
        // Today's day book
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        userDayBook(
            userModel.cus_id,
            today,
            AppPrefs.getStringPref("deviceId", this@DayBookActivity).toString(),
            AppPrefs.getStringPref("deviceName", this@DayBookActivity).toString(),
            userModel.cus_pin,
            userModel.cus_pass,
            userModel.cus_mobile,
            userModel.cus_type
        )
    }

    private fun userDayBook(cus_id: String, date: String, deviceId: String, deviceName: String, pin: String, pass: String, cus_mobile: String, cus_type: String) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this@DayBookActivity).isNetworkAvailable()) {
            AppApiCalls(this@DayBookActivity, USER_DAYBOOK, this).userDayBook(cus_id, date, deviceId, deviceName, pin, pass, cus_mobile, cus_type)
        } else {
            // With no network the request is skipped, so the card keeps its layout defaults.
            progress_bar.visibility = View.INVISIBLE
            AppCommonMethods.onSNACK(rl_main, "No Internet Connection")
        }
    }

    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag == USER_DAYBOOK) {
            Log.e(USER_DAYBOOK, result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            progress_bar.visibility = View.INVISIBLE
            if (status.contains("true")) {
                val jsonArray = jsonObject.getJSONArray("result")
                // Every row writes the same views, so with several rows only the last stays on
                // screen, and an empty array leaves them untouched.
                for (i in 0 until jsonArray.length()) {
                    userDayBook = Gson().fromJson(jsonArray.getJSONObject(i).toString(), UserDayBookModel::class.java)
                    // For example, an opening_balance of "500" shows as the Rs string, a space and
                    // "500"; the recharge count is shown without the prefix.
                    val rs = getString(R.string.Rs)
                    tvDayBookDate.text = userDayBook.date
                    tvOpeningBalance.text = "$rs ${userDayBook.opening_balance}"
                    tvMoneyIn.text = "$rs ${userDayBook.money_in}"
                    tvMoneyOut.text = "$rs ${userDayBook.money_out}"
                    tvRechargeCount.text = userDayBook.recharge_count
                    tvRechargeTotal.text = "$rs ${userDayBook.recharge_total}"
                    tvClosingBalance.text = "$rs ${userDayBook.closing_balance}"
                }
            } else {
                // A status without "true" needs a "message" field; getString throws if it is
                // missing.
                AppCommonMethods.onSNACK(rl_main, jsonObject.getString("message"))
            }
        }
    }
}
