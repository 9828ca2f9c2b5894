/*
 * Covers the main screen and what it reaches: the drawer, the bottom tabs and their fragments,
 * Home's balance, banners and shortcuts, the offline snackbar, Profile's details and forgotten-PIN
 * flow, the theme picker and the support screen. Tests log in with loginAs, start MainActivity and
 * switch tabs by setting the bottom navigation's selected item. Because fragment changes and
 * network replies arrive through the main looper, results are read after idling it or inside
 * waitUntil. Server state is set or checked with call, and the SMS the server sends is read from
 * server.smsSent.
 */
package com.obrirel.jainmoneypay

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter
import com.daimajia.slider.library.Tricks.ViewPagerEx
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obrirel.jainmoneypay.activities_auth.ThemesActitvity
import com.obrirel.jainmoneypay.activities_fundtransfers.*
import com.obrirel.jainmoneypay.activities_navigation.SupportActivity
import com.obrirel.jainmoneypay.activities_recharges.*
import com.obrirel.jainmoneypay.activity_main.MainActivity
import com.obrirel.jainmoneypay.fragments_bottom.HistoryFragment
import com.obrirel.jainmoneypay.fragments_bottom.HomeFragment
import com.obrirel.jainmoneypay.fragments_bottom.ProfileFragment
import com.obrirel.jainmoneypay.utils.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MainScreensTest : AppTestBase() {
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.current() = supportFragmentManager.findFragmentById(R.id.fragment_container)
    /**
     * Setting the selected item only queues the fragment change; idling the main looper applies it
     * before the next check.
     */
    private fun MainActivity.tab(id: Int) { findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id; shadowOf(Looper.getMainLooper()).idle() }
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The cast fails if another tab is showing, so callers must be on Home.
     */
    private fun MainActivity.homeRoot() = (current() as HomeFragment).root
    private fun slides(root: View) =
        (root.findViewById<ViewPagerEx>(R.id.daimajia_slider_viewpager).adapter as InfinitePagerAdapter).realCount

    @Test
    fun mainScreenDrawerTabsAndRefresh() {
        val user = loginAs(MASTER, MASTER_PASS)
        val a = startMain()
        assertEquals("Hello,${user.getString("cus_name")}", a.window.decorView.text(R.id.tvHeadName))
        val nav = a.findViewById<View>(R.id.navigation_view)
        assertEquals(user.getString("cus_name"), nav.text(R.id.tvCustName))
        assertEquals(MASTER, nav.text(R.id.tvCustMobile))
        a.findViewById<View>(R.id.ivHamburgerBtn).performClick()
        // Robolectric does not draw, so the drawer's slide is stepped by hand
        val drawer = a.findViewById<DrawerLayout>(R.id.mDrawerLayout)
        // Each pass advances the clock by 100 ms and steps the drawer's scroll once, until the
        // drawer reports it is open.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }

        a.tab(R.id.navigation_history); assertTrue(a.current() is HistoryFragment)
        a.tab(R.id.navigation_profile); assertTrue(a.current() is ProfileFragment)
        a.tab(R.id.navigation_home); assertTrue(a.current() is HomeFragment)
        val root = a.homeRoot()
        // The master starts with 10000, and Home must show it and at least one banner.
        waitUntil { root.text(R.id.tvHomeWalletBalance).startsWith("₹10000") && slides(root) > 0 }

        // the balance changes on the server; "Refresh" shows the new one and the spinner stops
        call("addMoney", "cus_id" to "1", "amount" to "500", "txnId" to "T1", "pin" to "1111",
            "pass" to MASTER_PASS, "cus_mobile" to MASTER, "cus_type" to "master")
        // A popup built from the same menu resource supplies a real MenuItem to hand to the
        // activity's menu listener.
        val popup = PopupMenu(a, a.findViewById(R.id.ivMore)).apply { inflate(R.menu.menu_main) }
        a.onMenuItemClick(popup.menu.findItem(R.id.action_refresh))
        waitUntil { root.text(R.id.tvHomeWalletBalance).startsWith("₹10500") }
        // After the refresh finishes the spinner is removed from the layout entirely, GONE rather
        // than INVISIBLE.
        assertEquals(View.GONE, root.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun homeShowsBalanceBannersAndOpensScreens() {
        loginAs(MASTER, MASTER_PASS)
        val a = startMain()
        val root = a.homeRoot()
        val banners = call("getBanner", "pass" to MASTER_PASS, "cus_mobile" to MASTER).getJSONArray("result").length()
        // Home must show exactly as many slides as the server returns banners.
        waitUntil { root.text(R.id.tvHomeWalletBalance).startsWith("₹10000") && slides(root) == banners }
        // The master sees the distributor tools section.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.ll_distributorutility).visibility)
        val screens = mapOf(
            R.id.rl_requestFunds to RequestFundsActivity::class.java, R.id.rl_mobilePrepaid to MobilePrepaidActivity::class.java,
            R.id.rl_mobilePostpaid to MobilePostpaidActivity::class.java, R.id.rl_dthRecharge to DthRechargeActivity::class.java,
            R.id.rl_gas to GasRechargeActivity::class.java, R.id.rl_electricityPay to ElectricityRechargeActivity::class.java,
            R.id.rl_landlineRecharge to LandLineRechargeActivity::class.java, R.id.rl_water to WaterRechargeActivity::class.java,
            R.id.rl_insurance to InsuranceActivity::class.java, R.id.rl_transferFunds to FundTransferActivity::class.java,
            R.id.cvUserList to UserListActivity::class.java, R.id.cvAddUser to CreateUserActivity::class.java)
        // Each click starts one activity, and started() removes that intent, so every pass checks
        // only the intent of its own click.
        for ((id, screen) in screens) {
            root.click(id)
            assertEquals(screen.name, a.started().component!!.className)
        }
    }

    @Test
    fun homeSurvivesLeavingBeforeItsRepliesAndRecreation() {
        loginAs(MASTER, MASTER_PASS)
        // the tab is left before the looper runs, so Home's replies reach it detached
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val first = controller.get().homeRoot()
        controller.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_history
        // The switch to History is applied at once, so Home is detached before its replies come
        // back.
        controller.get().supportFragmentManager.executePendingTransactions()
        controller.resume()
        // Even detached, the first Home must end up filled in rather than failing when the replies
        // arrive.
        waitUntil { first.text(R.id.tvHomeWalletBalance).startsWith("₹10000") && slides(first) > 0 }
        controller.get().tab(R.id.navigation_home)
        // After recreation the new Home must load again and the activity must stay open.
        controller.recreate()
        val a = controller.get()
        val root = a.homeRoot()
        waitUntil { root.text(R.id.tvHomeWalletBalance).startsWith("₹10000") && slides(root) > 0 }
        assertTrue(!a.isFinishing && a.current() is HomeFragment)
    }

    @Test
    fun homeOpensOfflineAndSaysSo() {
        loginAs(MASTER, MASTER_PASS)
        // A null active network makes the device look offline when the main screen starts.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val a = startMain()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No Internet Connection", a.findViewById<TextView>(R.id.snackbar_text).text.toString())
    }

    @Test
    fun homeForRetailerHidesDistributorToolsAndRefusesTransfer() {
        loginAs(RETAILER, RETAILER_PASS)
        val a = startMain()
        val root = a.homeRoot()
        waitUntil { root.text(R.id.tvHomeWalletBalance).startsWith("₹1000") }
        // A retailer's Home hides the distributor tools.
        assertEquals(View.GONE, root.findViewById<View>(R.id.ll_distributorutility).visibility)
        root.click(R.id.rl_transferFunds)
        assertEquals("Only for Master/Distributor", ShadowToast.getTextOfLatestToast())
        // A refused shortcut only shows a toast and starts no activity.
        assertNull(a.started())
    }

    @Test
    fun profileShowsUserAndForgotPinSetsANewPin() {
        val user = loginAs(DISTRIBUTOR, DISTRIBUTOR_PASS)
        val a = startMain()
        a.tab(R.id.navigation_profile)
        val profile = a.current() as ProfileFragment
        val root = profile.root
        // The distributor's customer ID is 2.
        assertEquals("Customer ID : 2", root.text(R.id.tvCusId))
        assertEquals("Name : ${user.getString("cus_name")}", root.text(R.id.tvUserName))
        assertEquals("Mobile : $DISTRIBUTOR", root.text(R.id.tvUserMobile))
        assertEquals("Email : ${user.getString("cus_email")}", root.text(R.id.tvUserEmail))
        assertEquals("Customer Type : distributor", root.text(R.id.tvCusType))

        root.click(R.id.rl_forgot_pin)
        // The OTP dialog appears only after the forgotten-PIN request has been answered.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.etOtp) != null }
        val dialog = ShadowDialog.getLatestDialog()
        val etOtp = dialog.findViewById<EditText>(R.id.etOtp)
        // the server makes the OTP and sends it by SMS; a reset without it, or with a wrong one, is refused there
        val otp = Regex("Your OTP is (\\d{4})").find(server.smsSent.last())!!.groupValues[1]
        // The server refuses a reset that carries no OTP.
        assertEquals("false", call("forgetpin", "cus_id" to "2").getString("status"))
        // Picks a code that surely differs from the real one: 0001 if the OTP is 0000, else 0000.
        etOtp.setText(if (otp == "0000") "0001" else "0000")
        dialog.findViewById<View>(R.id.tvConfirmOtp).performClick()
        waitUntil { etOtp.error != null }
        assertEquals("Please Enter Valid OTP", etOtp.error.toString())
        assertTrue(dialog.isShowing)
        etOtp.setText(otp)
        dialog.findViewById<View>(R.id.tvConfirmOtp).performClick()
        // After a correct OTP, an AlertDialog reports the new PIN.
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The new PIN is taken as the last run of four digits in the message.
        val newPin = Regex("\\d{4}").findAll(message).last().value
        val check = call("confirmPin", "mobile" to DISTRIBUTOR, "pin" to newPin, "pass" to DISTRIBUTOR_PASS, "cus_mobile" to DISTRIBUTOR)
        assertEquals("true", check.getString("status"))
    }

    @Test
    fun pickedThemeBecomesTheBackground() {
        loginAs(MASTER, MASTER_PASS)
        val a = startMain()
        a.tab(R.id.navigation_profile)
        a.current()!!.requireView().click(R.id.rl_changeTheme)
        // The theme screen is built from the intent that Profile started.
        val themes = Robolectric.buildActivity(ThemesActitvity::class.java, a.started()).setup().get()
        themes.findViewById<View>(R.id.tvTheme2).performClick()
        // The chosen theme is saved as its drawable resource ID.
        assertEquals(R.drawable.theme_bg_2, AppPrefs.getIntPref("theme", app))
        assertTrue(themes.isFinishing)
        // Leaving Profile and coming back rebuilds it, so it reads the saved theme again.
        a.tab(R.id.navigation_home); a.tab(R.id.navigation_profile)
        val background = a.current()!!.requireView().findViewById<View>(R.id.rl_main).background
        // createdFromResId tells which drawable resource the background was loaded from.
        assertEquals(R.drawable.theme_bg_2, shadowOf(background).createdFromResId)
    }

    @Test
    fun supportDialsAndMails() {
        loginAs(MASTER, MASTER_PASS)
        val a = startMain()
        a.findViewById<View>(R.id.navigation_view).click(R.id.rl_support)
        val s = Robolectric.buildActivity(SupportActivity::class.java, a.started()).setup().get()
        s.findViewById<View>(R.id.tvSupportPhone).performClick()
        val dial = shadowOf(s).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel", dial.data!!.scheme)
        // The dial intent carries the support number as a tel: URI.
        assertEquals(s.getString(R.string.support_phone), dial.data!!.schemeSpecificPart)
        s.findViewById<View>(R.id.tvSupportEmail).performClick()
        val mail = shadowOf(s).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail intent carries a mailto: URI addressed to the support email.
        assertEquals("mailto:" + s.getString(R.string.support_email), mail.data.toString())
        s.findViewById<View>(R.id.ivBackBtn).performClick()
        assertTrue(s.isFinishing)
    }
}
