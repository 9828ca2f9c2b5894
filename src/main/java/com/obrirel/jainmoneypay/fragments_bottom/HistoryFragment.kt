/*
 * Lists the user's recharges and narrows them by a typed number. onCreateView binds the adapter to
 * rechargeHistoryList and watches the search box. Each onResume re-reads the stored user and
 * requests the history. A successful reply refills that same list in place and reapplies the
 * current search text. Replies arrive on the main thread through onAPICallCompleteListner and are
 * told apart by the RECHARGE_HISTORY flag.
 */
package com.obrirel.jainmoneypay.fragments_bottom

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.obrirel.jainmoneypay.adapters_auth.RecentRechargesAdapter
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.models.RecentRechargeHistoryModal
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs
import com.obrirel.jainmoneypay.utils.toast

import kotlinx.android.synthetic.main.fragment_history.view.*

import org.json.JSONObject

/** The user's recharges, newest first, searchable by recharge number. */
class HistoryFragment : Fragment(), AppApiCalls.OnAPICallCompleteListener {
    private val RECHARGE_HISTORY = "RECHARGE_HISTORY"
    lateinit var root: View
    lateinit var userModel: UserModel
    lateinit var recentRechargesAdapter: RecentRechargesAdapter
    /**
     * Holds the full list as last loaded. It is cleared and refilled rather than replaced, so the
     * instance handed to the adapter at creation stays the one that gets filled.
     */
    var rechargeHistoryList = ArrayList<RecentRechargeHistoryModal>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_history, container, false)
        recentRechargesAdapter = RecentRechargesAdapter(context, rechargeHistoryList)
        root.rvRechargeHistory.layoutManager = LinearLayoutManager(context)
        root.rvRechargeHistory.adapter = recentRechargesAdapter

        // Every edit refilters, including deleting back to an empty box, which shows all rows.
        root.etSearchNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                filter(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        return root
    }

    // Reloaded on every return, so a dispute raised meanwhile shows on its row
    override fun onResume() {
        super.onResume()
        // Read afresh on each resume, so a changed stored login is picked up.
        userModel = Gson().fromJson(AppPrefs.getStringPref("userModel", requireContext()), UserModel::class.java)
        rechargeHistory(
            userModel.cus_id,
            AppPrefs.getStringPref("deviceId", context).toString(),
            AppPrefs.getStringPref("deviceName", context).toString(),
            userModel.cus_pin,
            userModel.cus_pass,
            userModel.cus_mobile,
            userModel.cus_type
        )
    }

    /**
     * Shows the spinner, then either sends the request or, when offline, hides the spinner again
     * and shows a snackbar. Once a request is out, the reply handler hides it.
     */
    private fun rechargeHistory(cus_id: String, deviceId: String, deviceName: String, pin: String, pass: String, cus_mobile: String, cus_type: String) {
        root.progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(context).isNetworkAvailable()) {
            AppApiCalls(requireContext(), RECHARGE_HISTORY, this).rechargeHistory(cus_id, deviceId, deviceName, pin, pass, cus_mobile, cus_type)
        } else {
            root.progress_bar.visibility = View.GONE
            AppCommonMethods.onSNACK(root, "No Internet Connection")
        }
    }

    private fun filter(text: String) {
        // Matches the text anywhere in the number and keeps server order. "987" keeps 9876543210
        // and 1239870000, and "" keeps every row. The adapter gets a new copy, so
        // rechargeHistoryList itself is never narrowed.
        val filtered = rechargeHistoryList.filter { it.mobileno.toString().contains(text) }
        recentRechargesAdapter.filterList(ArrayList(filtered))
    }

    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag == RECHARGE_HISTORY) {
            Log.e(RECHARGE_HISTORY, result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            root.progress_bar.visibility = View.GONE
            // On failure the previous rows stay and only the message is shown. context is accessed
            // null-safely because the fragment may have left its activity before the reply
            // arrives.
            if (status.contains("true")) {
                // Server order: newest first
                rechargeHistoryList.clear()
                val jsonArray = jsonObject.getJSONArray("result")
                for (i in 0 until jsonArray.length()) {
                    rechargeHistoryList.add(Gson().fromJson(jsonArray.getJSONObject(i).toString(), RecentRechargeHistoryModal::class.java))
                }
                // Reapplies whatever is in the search box, so a reload keeps the user's filter.
                filter(root.etSearchNumber.text.toString())
            } else {
                context?.toast(jsonObject.getString("message"))
            }
        }
    }
}
