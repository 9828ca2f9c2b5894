/*
 * Drives every recharge screen end to end under Robolectric, signed in as the retailer, and checks
 * dialogs, toasts, field errors and the wallet balance. open builds a screen and waits until its
 * spinner stops. tapRow lays out the latest sheet's list so a row can be clicked. recharge chains
 * these through operator, number, amount, the "Attention!" confirmation and the PIN dialog.
 * rechargeWithinBalance checks the reply to a 10 rupee recharge, and the other tests change one
 * step of that path. The balance assertions expect the retailer to start each test with 1000.
 */
package com.obrirel.jainmoneypay

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obrirel.jainmoneypay.activities_recharges.DthRechargeActivity
import com.obrirel.jainmoneypay.activities_recharges.ElectricityRechargeActivity
import com.obrirel.jainmoneypay.activities_recharges.GasRechargeActivity
import com.obrirel.jainmoneypay.activities_recharges.InsuranceActivity
import com.obrirel.jainmoneypay.activities_recharges.LandLineRechargeActivity
import com.obrirel.jainmoneypay.activities_recharges.MobilePostpaidActivity
import com.obrirel.jainmoneypay.activities_recharges.MobilePrepaidActivity
import com.obrirel.jainmoneypay.activities_recharges.WaterRechargeActivity
import com.obrirel.jainmoneypay.activities_reports.RechargeHistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class RechargeTest : AppTestBase() {

    /** A recharge screen: its class, its number and amount fields, and a number it accepts. */
    class Screen(val cls: Class<out Activity>, val number: Int, val amount: Int, val value: String = "9876543210")

    /**
     * Prepaid and postpaid share their field ids, as do DTH and electricity, so only the class
     * tells these screens apart.
     */
    private val prepaid = Screen(MobilePrepaidActivity::class.java, R.id.etPrepaidMobileNumber, R.id.etAmount)
    private val postpaid = Screen(MobilePostpaidActivity::class.java, R.id.etPrepaidMobileNumber, R.id.etAmount)
    private val dth = Screen(DthRechargeActivity::class.java, R.id.etBillNumber, R.id.etBillAmount)
    private val electricity = Screen(ElectricityRechargeActivity::class.java, R.id.etBillNumber, R.id.etBillAmount)
    private val gas = Screen(GasRechargeActivity::class.java, R.id.etGasNumber, R.id.etGasAmount)
    private val landline = Screen(LandLineRechargeActivity::class.java, R.id.etLandlineNumber, R.id.etLandlineAmount)
    private val water = Screen(WaterRechargeActivity::class.java, R.id.etWaterConsumerNumber, R.id.etWaterAmount)
    private val insurance = Screen(InsuranceActivity::class.java, R.id.etInsuranceNumber, R.id.etInsuranceAmount)

    @Before
    fun login() { loginAs(RETAILER, RETAILER_PASS) }

    /**
     * Every step reads the current sheet or dialog through this, so a step that shows no new
     * dialog leaves the previous one here.
     */
    private fun latest(): Dialog = ShadowDialog.getLatestDialog()
    private fun title(d: Dialog) = d.findViewById<TextView>(R.id.alertTitle).text.toString()
    private fun message(d: Dialog) = d.findViewById<TextView>(android.R.id.message).text.toString()
    private fun progress(a: Activity) = a.findViewById<View>(R.id.progress_bar).visibility

    /** Opens the screen and waits for its operator list. */
    private fun open(s: Screen): Activity {
        // setup() takes the screen through create, start and resume, so whatever it loads in those
        // steps is already under way; the wait lets it finish.
        val a = Robolectric.buildActivity(s.cls).setup().get()
        waitUntil { progress(a) != View.VISIBLE }
        return a
    }

    /** Lays out the RecyclerView of the latest sheet and taps its row at [position]. */
    private fun tapRow(rvId: Int, position: Int = 0): RecyclerView {
        val rv = latest().findViewById<RecyclerView>(rvId)
        // An exact measure and layout pass makes the list bind and attach its rows; getChildAt
        // sees only attached rows, so position must fit within 480 by 1600.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 1600)
        rv.getChildAt(position).performClick()
        return rv
    }

    /** Operator from the sheet, number, amount, "Attention!" OK, PIN; waits for the reply dialog or toast. */
    private fun recharge(s: Screen, amount: String, pin: String = "3333"): Activity {
        val a = open(s)
        a.findViewById<View>(R.id.tvOperatorNameRec).performClick()
        tapRow(R.id.rvspinner)
        a.findViewById<EditText>(s.number).setText(s.value)
        a.findViewById<EditText>(s.amount).setText(amount)
        a.findViewById<View>(R.id.btnRecharge).performClick()
        val confirm = latest() as AlertDialog
        assertEquals("Attention!", title(confirm))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the main looper so that work posted by the OK press, such as showing the PIN
        // dialog, has run before latest() is read.
        shadowOf(Looper.getMainLooper()).idle()
        val pinDialog = latest()
        pinDialog.findViewById<EditText>(R.id.etPin).setText(pin)
        pinDialog.findViewById<View>(R.id.tvConfirmPin).performClick()
        // The reply comes either as a new dialog or as a toast, as with a wrong PIN, so the wait
        // ends on whichever appears first.
        waitUntil { latest() !== pinDialog || ShadowToast.getTextOfLatestToast() != null }
        return a
    }

    /** A recharge within the balance: the server's message, the balance lowered, then the history screen. */
    private fun rechargeWithinBalance(s: Screen) {
        // 10 is within the starting 1000, so the expected balance is 1000 - 10 = 990.
        val a = recharge(s, "10")
        val d = latest() as AlertDialog
        assertEquals("Request Status", title(d))
        // The message doubles as the failure text; startsWith leaves whatever follows "successful"
        // unchecked.
        assertTrue(message(d), message(d).startsWith("Recharge of ₹10.00 to ${s.value} successful"))
        assertEquals(990.0, balanceOf(RETAILER, RETAILER_PASS), 0.001)
        // Dismissing the reply opens the history; the shadow records that start instead of running
        // it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RechargeHistoryActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun prepaid() = rechargeWithinBalance(prepaid)
    @Test fun postpaid() = rechargeWithinBalance(postpaid)
    @Test fun dth() = rechargeWithinBalance(dth)
    @Test fun electricity() = rechargeWithinBalance(electricity)
    @Test fun gas() = rechargeWithinBalance(gas)
    @Test fun landline() = rechargeWithinBalance(landline)
    @Test fun water() = rechargeWithinBalance(water)
    @Test fun insurance() = rechargeWithinBalance(insurance)

    @Test
    fun wrongPin_showsTheServersMessage() {
        // 0000 differs from the 3333 that recharge types by default, so the PIN is refused with a
        // toast and nothing is debited.
        val a = recharge(landline, "10", pin = "0000")
        assertEquals("Invalid PIN", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, progress(a))
        assertEquals(1000.0, balanceOf(RETAILER, RETAILER_PASS), 0.001)
    }

    @Test
    fun sameRechargeAgain_warnsAndHidesTheSpinner() {
        // The first water recharge leaves 990; repeating the same number and amount must bring a
        // warning, not a second debit.
        rechargeWithinBalance(water)
        val a = recharge(water, "10")
        val d = latest()
        // The warning shares the "Attention!" title with the confirmation, so only its message
        // tells them apart.
        assertEquals("Attention!", title(d))
        assertTrue(message(d), message(d).startsWith("You already recharged ${water.value} with ₹10.00"))
        assertEquals(View.INVISIBLE, progress(a))
        assertEquals(990.0, balanceOf(RETAILER, RETAILER_PASS), 0.001)
    }

    @Test
    fun aboveTheBalance_showsTheFailure() {
        // 5000 exceeds the 1000 in the wallet; the failure message names the number, not the
        // amount.
        recharge(postpaid, "5000")
        val d = latest()
        assertEquals("Request Status", title(d))
        assertTrue(message(d), message(d).startsWith("Recharge of ${postpaid.value} failed: Insufficient balance"))
        assertEquals(1000.0, balanceOf(RETAILER, RETAILER_PASS), 0.001)
    }

    @Test
    fun emptyFields_areRefusedOnTheirField() {
        // Each press reveals only the first missing field, in the order number, amount, operator,
        // so the loop fills one field after each press; no operator is ever picked, hence the last
        // error.
        for (s in listOf(gas, insurance, landline, water)) {
            val a = open(s)
            val recharge = a.findViewById<View>(R.id.btnRecharge)
            recharge.performClick()
            assertTrue(a.findViewById<EditText>(s.number).error.startsWith("Invalid"))
            a.findViewById<EditText>(s.number).setText(s.value)
            recharge.performClick()
            assertEquals("Invalid Amount", a.findViewById<EditText>(s.amount).error)
            a.findViewById<EditText>(s.amount).setText("10")
            recharge.performClick()
            assertEquals("Invalid Operator", a.findViewById<TextView>(R.id.tvOperatorNameRec).error)
        }
        // Three digits are not empty but are still refused as a mobile number.
        val a = open(prepaid)
        a.findViewById<EditText>(R.id.etPrepaidMobileNumber).setText("123")
        a.findViewById<View>(R.id.btnRecharge).performClick()
        assertEquals("Invalid Mobile", a.findViewById<EditText>(R.id.etPrepaidMobileNumber).error)
    }

    @Test
    fun plan_fillsTheAmount_andBrowsingAgainDoesNotRepeatIt() {
        for (s in listOf(prepaid, postpaid)) {
            val a = open(s)
            a.findViewById<View>(R.id.tvOperatorNameRec).performClick()
            tapRow(R.id.rvspinner)
            a.findViewById<EditText>(s.number).setText(s.value)
            // A second browse must not add its plans to the first ones; the item count check below
            // would catch a repeat.
            repeat(2) {
                a.findViewById<View>(R.id.tvBrowsePlans).performClick()
                waitUntil { progress(a) != View.VISIBLE }
            }
            // The expected plans are fetched from the server for the operator named on screen.
            val plans = call("mobileOffers", "operator" to a.findViewById<TextView>(R.id.tvOperatorNameRec).text.toString())
                .getJSONObject("result").getJSONArray("records")
            // Row 1 rather than 0 shows that the amount comes from the tapped plan, not just the
            // first one.
            val rv = tapRow(R.id.rvOffers, 1)
            assertEquals(plans.length(), rv.adapter!!.itemCount)
            assertEquals(plans.getJSONObject(1).getString("rs"), a.findViewById<EditText>(s.amount).text.toString())
            assertNull(a.findViewById<EditText>(s.amount).error)
        }
    }
}
