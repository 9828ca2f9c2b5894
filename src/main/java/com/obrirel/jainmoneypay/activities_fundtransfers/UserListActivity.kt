/*
 * Shows a list of users that the customer can send a fund transfer to. The list loads from the
 * server when the screen opens and again whenever the search box is emptied, and the search button
 * looks users up by mobile or name. The stored user profile is read once in onCreate, and its id,
 * pin, password, mobile and type go with every request along with the saved device id and name.
 * The full-list and search requests both report back through onAPICallCompleteListner with the
 * USER_LIST flag. That callback refills the one list the adapter shows. Tapping an entry's OK
 * button opens FundTransferActivity for that entry.
 */
package com.obrirel.jainmoneypay.activities_fundtransfers

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.models.UserListModel
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs
import com.obrirel.jainmoneypay.utils.hideKeyboard

import kotlinx.android.synthetic.main.activity_user_list.*
import kotlinx.android.synthetic.main.activity_user_list.view.*

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class UserListActivity : AppCompatActivity(),AppApiCalls.OnAPICallCompleteListener,
    UserListActivityAdapter.ListAdapterListener {
    lateinit var userModel: UserModel
    lateinit var userListActivityAdapter: UserListActivityAdapter
    /**
     * Both requests use this same flag, so the callback handles a full-list answer and a search
     * answer the same way.
     */
    private val USER_LIST = "USER_LIST"
    /**
     * The adapter is given this exact list instance. The callback clears and refills it in place
     * and then notifies the adapter, so it must never be swapped for a new list.
     */
    var userListModelArrayList = ArrayList<UserListModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)

        // The saved "theme" preference is used directly as a drawable resource id for the root
        // background.
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this@UserListActivity))

        custToolbar.ivBackBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        val json = AppPrefs.getStringPref("userModel", this@UserListActivity)
        // userModel is set here, before any request or listener below reads its fields.
        userModel = Gson().fromJson<UserModel>(json, UserModel::class.java)

        ivSearchBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // An empty box shows an inline error and focuses the field instead of sending a
                // search request.
                if (etSearchMobName.getText().length==0) {
                    etSearchMobName.requestFocus();
                    etSearchMobName.setError("Please enter mobile or name")
                } else {
                    searchUser(userModel.cus_id,etSearchMobName.text.toString(),
                        AppPrefs.getStringPref("deviceId", this@UserListActivity).toString(),
                        AppPrefs.getStringPref("deviceName", this@UserListActivity).toString(),
                        userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)
                }

            }

        })
        etSearchMobName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // This runs on every edit, but only an empty box (for example after the last
                // character is deleted) reloads the full list and hides the keyboard.
                if (s.toString().length == 0) {
                    userListHistory(userModel.cus_id,
                        AppPrefs.getStringPref("deviceId", this@UserListActivity).toString(),
                        AppPrefs.getStringPref("deviceName", this@UserListActivity).toString(),
                        userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)
                    hideKeyboard(this@UserListActivity)
                }

            }
        })


        userListHistory(userModel.cus_id, AppPrefs.getStringPref("deviceId", this@UserListActivity).toString(),
            AppPrefs.getStringPref("deviceName", this@UserListActivity).toString(),
            userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)

        rvUserList.layoutManager = LinearLayoutManager(this@UserListActivity)
        userListActivityAdapter =
            UserListActivityAdapter(rvUserList.context, userListModelArrayList, this)
        rvUserList.adapter = userListActivityAdapter
    }

    private fun userListHistory(
        userId: String,deviceId:String,deviceName:String,pin:String,pass:String,
        mobile:String,cus_type:String
    ) {
        // The spinner is shown before the network check. It is hidden here when offline, or later
        // in the callback once a response arrives.
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this@UserListActivity).isNetworkAvailable) {
            AppApiCalls(this@UserListActivity, USER_LIST, this).getUserList(userId,deviceId,deviceName,pin,pass,mobile,cus_type)
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this@UserListActivity, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }
    private fun searchUser(
        userId: String,userName:String,deviceId:String,deviceName:String,
        pin:String,pass:String,mobile:String,
        cus_type:String
    ) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this@UserListActivity).isNetworkAvailable) {
            AppApiCalls(this@UserListActivity, USER_LIST, this).searcUser(userId,userName,deviceId,deviceName,pin,pass,mobile,cus_type)
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this@UserListActivity, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * JSONObject, getString and getJSONArray throw JSONException when the response is not JSON or
     * lacks "status" or "result".
     */
    @Throws(JSONException::class)
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag.equals(USER_LIST)) {
            // The list is cleared first so each response replaces the previous results. A non-true
            // status therefore leaves an empty list on screen.
            userListModelArrayList.clear()
            Log.e("DISPUTE_REPORT", result)
            val jsonObject = JSONObject(result)

            val status = jsonObject.getString("status")
            Log.e("status", status)
            // Any status text that contains "true" counts as success. Only then is the "result"
            // array read.
            if (status.contains("true")) {

                progress_bar.visibility = View.INVISIBLE

                val jsonArrayUserList = jsonObject.getJSONArray("result")
                val count = jsonArrayUserList.length()

                for (i in 0 until count) {
                    val jsonObjectResultArray = jsonArrayUserList.getJSONObject(i)
                    Log.e("cus_id ", jsonObjectResultArray.getString("cus_id"))


                    // Each array element is turned back into a string and parsed by Gson into a
                    // UserListModel. The cus_id log above requires that key, or getString throws.
                    val userListModel = Gson().fromJson<UserListModel>(jsonObjectResultArray.toString(), UserListModel::class.java)
                    userListModelArrayList.add(userListModel)


                }
                rvUserList.adapter!!.notifyDataSetChanged()



            }  else {
                progress_bar.visibility = View.INVISIBLE
                rvUserList.adapter!!.notifyDataSetChanged()
            }
        }

    }

    /**
     * The adapter calls this with the chosen entry. The entry is passed on as a Serializable extra
     * under the key "userListModel".
     */
    override fun onClickAtOKButton(
        userListModel: UserListModel
    ) {

        val bundle = Bundle()
        bundle.putSerializable("userListModel",userListModel)
        val mIntent= Intent(this@UserListActivity, FundTransferActivity::class.java)
        mIntent.putExtras(bundle)
        startActivity(mIntent)

    }
}
