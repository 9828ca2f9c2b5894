/*
 * MainActivity is the home screen after login. It rebuilds the signed-in user from a JSON string
 * in preferences, fills the header and drawer, and swaps bottom-tab fragments inside one
 * container. The saved user, the device id and the device name are shared by the logout flow and
 * the wallet refresh, which both send them to the server. Logout runs from the confirmation dialog
 * to userLogout, then to AppApiCalls tagged USER_LOGOUT, and ends in onAPICallCompleteListner,
 * which clears the login preferences and opens LoginActivity.
 */
package com.obrirel.jainmoneypay.activity_main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.activities_auth.LoginActivity
import com.obrirel.jainmoneypay.activities_navigation.SupportActivity
import com.obrirel.jainmoneypay.activities_reports.DayBookActivity
import com.obrirel.jainmoneypay.activity_upi.UpiPaymentActivity
import com.obrirel.jainmoneypay.fragments_bottom.HistoryFragment
import com.obrirel.jainmoneypay.fragments_bottom.HomeFragment
import com.obrirel.jainmoneypay.fragments_bottom.ProfileFragment
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs
import com.obrirel.jainmoneypay.utils.toast

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONObject

/**
 * The activity registers itself both as the popup item listener and as the API completion
 * listener, so menu choices and server replies come back to this same instance.
 */
class MainActivity : AppCompatActivity(), PopupMenu.OnMenuItemClickListener, AppApiCalls.OnAPICallCompleteListener {
    /**
     * This is assigned in onCreate before any view reads it, and it is read again in onRestart and
     * onResume so that later API calls send the most recently saved profile.
     */
    lateinit var userModel: UserModel



    /**
     * This tag is passed with the logout request so the completion callback can tell that reply
     * apart from other calls.
     */
    private val USER_LOGOUT = "USER_LOGOUT"
    var deviceId="";
    var deviceNameDet: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The user has to be restored here, before the header and drawer texts below read cus_name
        // and cus_mobile.
        val json = AppPrefs.getStringPref("userModel",this@MainActivity);
        userModel  = Gson().fromJson(json, UserModel::class.java)
        tvHeadName.text = "Hello,${userModel.cus_name}"


        // The device id is cached in a field because both logout and the wallet refresh send it.
        deviceId = Settings.System.getString(contentResolver, Settings.Secure.ANDROID_ID)
        Log.e("DEVICE ID",""+deviceId);

        deviceNameDet=getDeviceName();
        Log.e("DEVICE Name",""+deviceNameDet);

        // The popup is anchored to the toolbar icon and uses this activity as its listener, so
        // onMenuItemClick handles the item the user picks.
        custToolbar.findViewById<ImageView>(R.id.ivMore).setOnClickListener {

            val popup = PopupMenu(this, ivMore)
            popup.setOnMenuItemClickListener(this)
            popup.inflate(R.menu.menu_main)
            popup.show()

        }

        custToolbar.findViewById<Button>(R.id.btnViewDayBook).setOnClickListener {
            val intent = Intent(this@MainActivity, DayBookActivity::class.java)
            startActivity(intent)
        }


        cvAddMoneyToWallet.setOnClickListener{
            val intent = Intent(this@MainActivity, UpiPaymentActivity::class.java)
            startActivity(intent)

        }

        initView()

        ivHamburgerBtn.setOnClickListener {
            openDrawer()
        }

        // The home tab is shown first, and the bottom navigation listener replaces it afterwards.
        openFragment(HomeFragment(applicationContext))


        // The listener returns true only when the id matched a tab, which lets the item show as
        // selected. An unknown id returns false and leaves the current fragment in place.
        bottom_navigation.setOnNavigationItemSelectedListener {
            var fragment: Fragment? = null
            when (it.itemId) {
                R.id.navigation_home -> fragment = HomeFragment(applicationContext)
                R.id.navigation_history -> fragment = HistoryFragment()
                R.id.navigation_profile -> fragment = ProfileFragment()
            }
            if (fragment != null) {
                openFragment(fragment)
            }
            fragment != null
        }



        navigation_view.findViewById<TextView>(R.id.tvCustName).text=userModel.cus_name
        navigation_view.findViewById<TextView>(R.id.tvCustMobile).text=userModel.cus_mobile

        navigation_view.findViewById<RelativeLayout>(R.id.rl_support).setOnClickListener {
            val intent = Intent(this@MainActivity, SupportActivity::class.java)
            startActivity(intent)

        }

        navigation_view.findViewById<RelativeLayout>(R.id.rl_logOut).setOnClickListener {
            showLogout()
        }


    }

    /**
     * replace removes whatever fragment the container holds, so only one tab is ever shown. A null
     * argument does nothing and returns false.
     */
    private fun openFragment(fragment: Fragment?): Boolean {
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
            return true
        }
        return false
    }

    fun openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START)
    }


    /**
     * Android calls onRestart and then onResume when the activity comes back from being stopped,
     * so the profile is parsed twice on that path.
     */
    override fun onRestart() {
        super.onRestart()
        val json = AppPrefs.getStringPref("userModel",this@MainActivity);
        userModel  = Gson().fromJson(json, UserModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        val json = AppPrefs.getStringPref("userModel",this@MainActivity);
        userModel  = Gson().fromJson(json, UserModel::class.java)
    }
    /**
     * Each drawer item is only marked as checked before the drawer closes. No drawer item starts
     * navigation here.
     */
    private fun initView() {

        setUpDrawerLayout()
        navigation_view.setNavigationItemSelectedListener { menuItem ->
            menuItem.isChecked = true
            mDrawerLayout.closeDrawers()
            true
        }
    }


    private fun setUpDrawerLayout() {

        // No toolbar is passed to the toggle. syncState then matches the toggle's indicator state
        // to whether the drawer is currently open or closed.
        val mToggle = ActionBarDrawerToggle(this@MainActivity, mDrawerLayout, null, R.string.drawerOpen, R.string.drawerClose)
        mDrawerLayout.addDrawerListener(mToggle)
        mToggle.syncState()
    }

    /**
     * The progress bar stays visible after the request is sent, and only the completion callback
     * hides it. With no network it is hidden at once and a toast is shown.
     */
    private fun userLogout(cusid: String, deviceId: String, deviceNameDet: String, pin: String, pass: String, cus_mobile: String, cus_type: String) {

        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this@MainActivity).isNetworkAvailable()) {
            AppApiCalls(this@MainActivity, USER_LOGOUT, this).userLogout(cusid, deviceId, deviceNameDet, pin, pass, cus_mobile, cus_type)
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this@MainActivity, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showLogout(){
        val builder = AlertDialog.Builder(this@MainActivity)
        builder.setTitle("Attention!")
        builder.setMessage("Do you want to Log Out?")
        builder.setCancelable(true)
        // If deviceNameDet were null, toString would send the text "null" rather than an empty
        // value.
        builder.setPositiveButton("OK") { dialog, which ->
            userLogout(userModel.cus_id,deviceId,deviceNameDet.toString(),userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)
            dialog.cancel()
        }
        builder.setNegativeButton("CANCEL") { dialog, which -> dialog.cancel() }


        val dialog = builder.create()
        dialog.show()
    }

    /**
     * finishAffinity closes every activity in this task, so pressing back here leaves the app
     * instead of returning to an earlier screen such as login.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finishAffinity()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }


    override fun onMenuItemClick(item: MenuItem?): Boolean {

        // The !! operator throws if the framework ever passes a null item.
        return when (item!!.itemId) {
            R.id.action_refresh -> {

                // Only the home tab shows the wallet balance
                val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? HomeFragment
                fragment?.getWalletBalance(userModel.cus_id,deviceId,deviceNameDet.toString(),userModel.cus_pin,userModel.cus_pass,userModel.cus_mobile,userModel.cus_type)

                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {

        // Only the logout reply is handled, and replies with any other flag are ignored.
        // JSONObject and getString throw if the body is not valid JSON or has no status field.
        if (flag.equals(USER_LOGOUT)) {
            Log.e("USER_LOGOUT", result);
            val obj = JSONObject(result)
            val status = obj.getString("status")

            Log.e("status", status)

            // The status string is matched by a case-sensitive substring check. A status of "true"
            // passes, while "false" or "TRUE" falls through to the server message toast.
            if (status.contains("true")) {

                progress_bar.visibility = View.INVISIBLE
                // The saved profile and the login flags are cleared before LoginActivity starts.
                // finish then removes this screen so back cannot return to it.
                AppPrefs.putStringPref("userModel", "", this@MainActivity)

                AppPrefs.putStringPref("cus_id", "", this@MainActivity);
                AppPrefs.putStringPref("user_type", "", this@MainActivity);
                AppPrefs.putStringPref("user_id", "", this@MainActivity);
                AppPrefs.putBooleanPref("isLogin", false, this@MainActivity)
                AppPrefs.putBooleanPref("fromOperators", false, this@MainActivity)
                startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                finish()

            }else{
                progress_bar.visibility = View.INVISIBLE
                this.toast(obj.getString("message"))
            }

        }



    }


    /**
     * The name is built from the manufacturer and the model. For example, manufacturer "Acme" with
     * model "Phone 2" gives "Acme Phone 2", while model "Acme Phone 2" already starts with the
     * manufacturer and is returned as it is. The startsWith check is case-sensitive.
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
