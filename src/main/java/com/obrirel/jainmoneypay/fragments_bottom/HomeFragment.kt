/*
 * Builds the home screen: it reads the saved user from preferences, asks the server for the wallet
 * balance and for banner images, and wires tiles that open the recharge, bill-payment and
 * fund-transfer screens. Both server requests go through AppApiCalls with this fragment as
 * listener, each tagged with a flag string, and onAPICallCompleteListner branches on that flag to
 * fill the balance text or the banner slider. The customer type decides whether the distributor
 * section is shown and whether fund transfer opens. The slider is configured once in onCreateView;
 * its auto-cycling starts in onResume and stops in onStop.
 */
package com.obrirel.jainmoneypay.fragments_bottom

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.daimajia.slider.library.SliderLayout
import com.daimajia.slider.library.SliderTypes.BaseSliderView
import com.daimajia.slider.library.SliderTypes.TextSliderView
import com.daimajia.slider.library.Tricks.ViewPagerEx
import com.google.gson.Gson
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.activities_fundtransfers.CreateUserActivity
import com.obrirel.jainmoneypay.activities_fundtransfers.FundTransferActivity
import com.obrirel.jainmoneypay.activities_fundtransfers.RequestFundsActivity
import com.obrirel.jainmoneypay.activities_fundtransfers.UserListActivity
import com.obrirel.jainmoneypay.activities_recharges.DthRechargeActivity
import com.obrirel.jainmoneypay.activities_recharges.ElectricityRechargeActivity
import com.obrirel.jainmoneypay.activities_recharges.GasRechargeActivity
import com.obrirel.jainmoneypay.activities_recharges.InsuranceActivity
import com.obrirel.jainmoneypay.activities_recharges.LandLineRechargeActivity
import com.obrirel.jainmoneypay.activities_recharges.MobilePostpaidActivity
import com.obrirel.jainmoneypay.activities_recharges.MobilePrepaidActivity
import com.obrirel.jainmoneypay.activities_recharges.WaterRechargeActivity
import com.obrirel.jainmoneypay.models.BannerModel
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.network_calls.AppApiCalls
import com.obrirel.jainmoneypay.utils.AppCommonMethods
import com.obrirel.jainmoneypay.utils.AppPrefs

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements three listener interfaces, so one object receives the API replies, the slide clicks
 * and the slider's page changes.
 */
class HomeFragment(var mainActivity: Context? = null) : Fragment(), AppApiCalls.OnAPICallCompleteListener,
    BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {
    private var handler: Handler? = null
    lateinit var userModel: UserModel
    lateinit var root: View
    lateinit var bannerModel: BannerModel
    /**
     * Rebuilt from scratch on every banner reply, so it holds only the latest reply's banners.
     */
    var bannerModelArrayList: ArrayList<BannerModel>? = null

    var sliderLayout: SliderLayout? = null
    /**
     * Maps each banner's bid to its image string, filled on each successful banner reply; a
     * repeated bid keeps the later image.
     */
    var Hash_file_maps: HashMap<String, String> = HashMap()
    /**
     * Flag values handed to AppApiCalls and compared in onAPICallCompleteListner to tell which
     * request a reply belongs to.
     */
    private val BANNERIMAGES = "BANNERIMAGES"
    private val GET_BALANCE = "GET_BALANCE"
    /**
     * Creates a separate fragment with an empty argument bundle; as an instance member it needs an
     * existing HomeFragment to be called on.
     */
    fun newInstance() = HomeFragment().apply {
        arguments = Bundle()
    }
    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_home, container, false)


        val rl_main = root.findViewById<RelativeLayout>(R.id.rl_main)
        // The stored theme preference is an integer used directly as a background resource.
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", context))



        // The logged-in user is stored as JSON under "userModel"; its id, PIN, password, mobile
        // and type go with every request made here.
        userModel = Gson().fromJson(
            AppPrefs.getStringPref("userModel", requireContext()),
            UserModel::class.java
        )
        val cus_id = userModel.cus_id
        val deviceId = AppPrefs.getStringPref("deviceId", context).toString()
        val deviceName = AppPrefs.getStringPref("deviceName", context).toString()
        val pin = userModel.cus_pin
        val pass = userModel.cus_pass
        val cus_mobile = userModel.cus_mobile
        // Sent before the banner request; its reply later sets tvHomeWalletBalance.
        getWalletBalance(
            cus_id,
            deviceId,
            deviceName,
            pin,
            pass,
            cus_mobile,
            userModel.cus_type
        )


        root.findViewById<RelativeLayout>(R.id.rl_requestFunds)
            .setOnClickListener { requireContext().startActivity(Intent(requireContext(),RequestFundsActivity::class.java)) }
        root.findViewById<RelativeLayout>(R.id.rl_mobilePrepaid)
            .setOnClickListener {
                requireContext().startActivity(Intent(requireContext(), MobilePrepaidActivity::class.java))
            }
        root.findViewById<RelativeLayout>(R.id.rl_mobilePostpaid)
            .setOnClickListener {
                requireContext().startActivity(
                    Intent(
                        requireContext(),
                        MobilePostpaidActivity::class.java
                    )
                )
            }
        root.findViewById<RelativeLayout>(R.id.rl_dthRecharge)
            .setOnClickListener {
                requireContext().startActivity(
                    Intent(
                        requireContext(),
                        DthRechargeActivity::class.java
                    )
                )
            }
        root.findViewById<RelativeLayout>(R.id.rl_gas)
            .setOnClickListener {
                requireContext().startActivity(
                    Intent(
                        requireContext(),
                        GasRechargeActivity::class.java
                    )
                )
            }
        root.findViewById<RelativeLayout>(R.id.rl_electricityPay)
            .setOnClickListener {
                requireContext().startActivity(
                    Intent(
                        requireContext(),
                        ElectricityRechargeActivity::class.java
                    )
                )
            }
        root.findViewById<RelativeLayout>(R.id.rl_landlineRecharge)
            .setOnClickListener {
                requireContext().startActivity(
                    Intent(
                        requireContext(),
                        LandLineRechargeActivity::class.java
                    )
                )
            }
        root.findViewById<RelativeLayout>(R.id.rl_water)
            .setOnClickListener {
                requireContext().startActivity(
                    Intent(
                        requireContext(),
                        WaterRechargeActivity::class.java
                    )
                )
            }
        root.findViewById<RelativeLayout>(R.id.rl_insurance)
            .setOnClickListener {
                requireContext().startActivity(
                    Intent(
                        requireContext(),
                        InsuranceActivity::class.java
                    )
                )
            }
        root.findViewById<RelativeLayout>(R.id.rl_transferFunds)
            .setOnClickListener {
                // Reads userModel at click time, so a user reloaded in onResume is used; only the
                // exact, case-sensitive string "retailer" is refused, and any other type opens
                // FundTransferActivity.
                if (userModel.cus_type=="retailer"){
                    Toast.makeText(requireContext(), "Only for Master/Distributor", Toast.LENGTH_SHORT).show()
                }else{
                requireContext().startActivity(
                    Intent(
                        requireContext(),
                        FundTransferActivity::class.java
                    )
                )
                }
            }


        // Visibility is decided once per view creation, unlike the click check above, so a type
        // change picked up in onResume does not alter it until the view is rebuilt.
        if (userModel.cus_type == "retailer") {
            root.findViewById<LinearLayout>(R.id.ll_distributorutility).visibility = View.GONE
        } else {
            root.findViewById<LinearLayout>(R.id.ll_distributorutility).visibility = View.VISIBLE
        }
        root.findViewById<CardView>(R.id.cvUserList)
            .setOnClickListener {
                requireContext().startActivity(
                    Intent(
                        requireContext(),
                        UserListActivity::class.java
                    )
                )
            }
        root.findViewById<CardView>(R.id.cvAddUser)
            .setOnClickListener {
                requireContext().startActivity(
                    Intent(
                        requireContext(),
                        CreateUserActivity::class.java
                    )
                )
            }





        // Unlike the balance request, the banner request carries no customer id.
        getBanner(
            deviceId,
            deviceName,
            pin,
            pass,
            cus_mobile,
            userModel.cus_type
        )
        // The banner reply adds slides through sliderLayout!!, so this field must be set before
        // that reply is handled.
        sliderLayout = root.findViewById<SliderLayout>(R.id.slider)
        sliderLayout!!.setPresetTransformer(SliderLayout.Transformer.Accordion)
        sliderLayout!!.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom)
        // Each slide stays 3000 ms before the slider moves on.
        sliderLayout!!.setDuration(3000)
        sliderLayout!!.addOnPageChangeListener(this)

        return root
    }
    private fun getBanner(
        deviceId: String,
        deviceName: String,
        pin: String,
        pass: String,
        cus_mobile: String,
        cus_type: String
    ) {
        // Both requests share this progress bar. Each reply hides it, and so does the offline
        // branch.
        val progressBar =  root.findViewById<ProgressBar>(R.id.progress_bar)
       progressBar.visibility=View.VISIBLE
        // When AppCommonMethods reports no network no request is made, so no reply will come and
        // the slider stays empty.
        if (AppCommonMethods(context).isNetworkAvailable) {
            AppApiCalls(requireContext(), BANNERIMAGES, this).getBanner(
                deviceId,
                deviceName,
                pin,
                pass,
                cus_mobile,
                cus_type
            )
        } else {
            progressBar.visibility=View.GONE
            Toast.makeText(context, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the progress bar and, when online, asks for the balance under the flag GET_BALANCE;
     * offline it hides the bar and reports the missing connection instead.
     */
    fun getWalletBalance(
        cus_id: String,
        deviceId: String,
        deviceName: String,
        pin: String,
        pass: String,
        cus_mobile: String,
        cus_type: String
    ) {
        val progressBar =  root.findViewById<ProgressBar>(R.id.progress_bar)
        progressBar.visibility=View.VISIBLE
        if (AppCommonMethods(context).isNetworkAvailable) {
            AppApiCalls(requireContext(), GET_BALANCE, this).getWalletBalance(
                cus_id, deviceId, deviceName, pin, pass, cus_mobile, cus_type
            )
        } else {
            progressBar.visibility=View.GONE
            // From onCreateView root has no parent yet, which a snackbar needs, so it shows once root is attached.
            root.post { AppCommonMethods.onSNACK(root.findViewById(R.id.rl_main), "No Internet Connection") }
        }
    }


    /**
     * Runs once per finished request, and the flag picks the branch. A reply that is not JSON, or
     * lacks "status", throws JSONException out of this method to the caller.
     */
    @Throws(JSONException::class)
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String) {
        if (flag == BANNERIMAGES) {
            bannerModelArrayList = ArrayList<BannerModel>()
            Log.e("GET_BANNER", result)
            val jsonObject = JSONObject(result)
            val status_get_banner_image = jsonObject.getString("status")
            Log.e("status", status_get_banner_image)
            // Uses contains, not equality: a status of "true" passes, as does any text holding
            // those letters; any other status only hides the bar.
            if (status_get_banner_image.contains("true")) {
                    val progressBar =  root.findViewById<ProgressBar>(R.id.progress_bar)
                    progressBar.visibility=View.GONE
                val resultarray_getbanner_image = jsonObject.getJSONArray("result")
                val resultarrayLength_getbanner_image = resultarray_getbanner_image.length()
                // Each entry becomes a BannerModel through Gson, so its field names must match the
                // JSON keys; each entry must also carry "bid", read here for the log, or getString
                // throws.
                for (i in 0 until resultarrayLength_getbanner_image) {
                    val eachresultobj_getbanner_image =
                        resultarray_getbanner_image.getJSONObject(i)
                    Log.e("bid", eachresultobj_getbanner_image.getString("bid"))
                    bannerModel = Gson().fromJson(
                        eachresultobj_getbanner_image.toString(),
                        BannerModel::class.java
                    )
                    bannerModelArrayList!!.add(bannerModel)
                }
                for (banner in bannerModelArrayList!!) {
                    Hash_file_maps[banner.bid.toString()] = banner.image.toString()
                }
                // Slides are appended and never removed, so a second banner reply adds its banners
                // after the ones already shown. Each slide's bundle keeps its bid under "extra".
                for (banner in bannerModelArrayList!!) {
                    val textSliderView = TextSliderView(root.context)
                    textSliderView
                        .image(banner.image)
                        .setScaleType(BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(this)
                    textSliderView.bundle(Bundle())
                    textSliderView.bundle
                        .putString("extra", banner.bid)
                    sliderLayout!!.addSlider(textSliderView)
                }
            }else{
                val progressBar =  root.findViewById<ProgressBar>(R.id.progress_bar)
                progressBar.visibility=View.GONE
            }
        }
        if (flag == GET_BALANCE) {
            Log.e("GET_BALANCE", result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            // Hidden before the status check, so the bar goes away on failure too.
            root.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            if (status.contains("true")) {
                val resultarray = jsonObject.getJSONArray("result")
                val resultarrayLength = resultarray.length()
                // Every entry writes the same TextView, so with several entries the last txn_clbal
                // wins; for example "150.50" shows as "₹150.50". An empty array leaves the old
                // text.
                for (i in 0 until resultarrayLength) {
                    val eachresultobj = resultarray.getJSONObject(i)
                    val txn_clbal = eachresultobj.getString("txn_clbal")
                    Log.e("txn_clbal ", txn_clbal)
                    root.findViewById<TextView>(R.id.tvHomeWalletBalance)
                        .text = "₹$txn_clbal"
                }
            } else {
                // A false status keeps the previous balance text and only shows a snackbar.
                AppCommonMethods.onSNACK(root.findViewById(R.id.rl_main), "Unable to get Wallet Balance")
            }
        }
    }

    /**
     * Stops slide cycling while the fragment is not visible; sliderLayout is set in onCreateView,
     * which runs before this.
     */
    override fun onStop() {
        sliderLayout!!.stopAutoCycle()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Auto-cycling starts again when the fragment comes back.
        sliderLayout!!.startAutoCycle()
        // Reloads the user so later clicks see any change saved to preferences since the view was
        // created.
        userModel = Gson().fromJson(
            AppPrefs.getStringPref("userModel", requireContext()),
            UserModel::class.java
        )
    }

    /**
     * Clicking a slide does nothing; the bid stored in its bundle is not read here.
     */
    override fun onSliderClick(slider: BaseSliderView?) {

    }

    /**
     * Required by ViewPagerEx.OnPageChangeListener, registered on the slider in onCreateView; page
     * changes trigger no action.
     */
    override fun onPageSelected(position: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }


}
