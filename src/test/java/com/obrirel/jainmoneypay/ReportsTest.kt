/*
 * Checks the report and wallet screens against server state that each test first builds by direct
 * API calls. The screens covered are the day book totals, adding money by UPI, the history list
 * and screen, and raising a dispute. recharge and call create the records the screens later show,
 * and rows lays a list out so its bound rows can be read. UPI payments are driven by catching the
 * chooser the screen starts for a result, then handing a result back through the activity's
 * shadow.
 */
package com.obrirel.jainmoneypay

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obrirel.jainmoneypay.activities_recharges.RaiseDisputeActivity
import com.obrirel.jainmoneypay.activities_reports.DayBookActivity
import com.obrirel.jainmoneypay.activities_reports.RechargeHistoryActivity
import com.obrirel.jainmoneypay.activity_main.MainActivity
import com.obrirel.jainmoneypay.activity_upi.UpiPaymentActivity
import com.obrirel.jainmoneypay.fragments_bottom.HistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ReportsTest : AppTestBase() {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /** A recharge made on the server for the given user (setup only). */
    private fun recharge(id: String, mobile: String, pass: String, number: String, amount: String) =
        call("mobileRecharge", "cus_id" to id, "mobile" to number, "amount" to amount, "operator" to "SKM",
            "pass" to pass, "cus_mobile" to mobile)

    private fun rows(rv: RecyclerView): List<View> {
        // Lays the list out at 1080 by 1920 so its rows are bound; only attached rows are
        // returned, so a longer list would be cut short.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    @Test
    fun dayBookFollowsTheDaysRechargesAndTransfers() {
        loginAs(DISTRIBUTOR, DISTRIBUTOR_PASS)
        // The distributor recharges 100 and sends 300 down to the retailer, and the master then
        // sends the distributor 200.
        recharge("2", DISTRIBUTOR, DISTRIBUTOR_PASS, "9811111111", "100")
        call("fundTransfer", "cus_id" to "2", "to_mobile" to RETAILER, "amount" to "300", "pass" to DISTRIBUTOR_PASS, "cus_mobile" to DISTRIBUTOR)
        call("fundTransfer", "cus_id" to "1", "to_mobile" to DISTRIBUTOR, "amount" to "200", "pass" to MASTER_PASS, "cus_mobile" to MASTER)

        val a = Robolectric.buildActivity(DayBookActivity::class.java).setup().get()
        waitUntil { a.text(R.id.tvClosingBalance).isNotEmpty() }
        // Opening 5000 plus 200 in, minus 400 out, gives 4800; the 400 counts both the 300
        // transfer and the 100 recharge.
        assertEquals(listOf("₹ 5000.00", "₹ 200.00", "₹ 400.00", "1", "₹ 100.00", "₹ 4800.00"),
            listOf(R.id.tvOpeningBalance, R.id.tvMoneyIn, R.id.tvMoneyOut, R.id.tvRechargeCount, R.id.tvRechargeTotal,
                R.id.tvClosingBalance).map { a.text(it) })
        a.click(R.id.ivBackBtn)
        assertTrue(a.isFinishing)
    }

    @Test
    fun addMoneyRefusesBadAmountsAndNeedsAUpiApp() {
        loginAs(RETAILER, RETAILER_PASS)
        val a = Robolectric.buildActivity(UpiPaymentActivity::class.java).setup().get()
        // Both an empty amount and zero are refused on the field.
        for (amount in listOf("", "0")) {
            a.type(R.id.etAmount, amount); a.click(R.id.btnPay)
            assertNotNull(a.findViewById<EditText>(R.id.etAmount).error)
        }
        a.type(R.id.etAmount, "100"); a.click(R.id.btnPay)
        // No activity handles upi: intents here, so the screen reports that and starts nothing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No UPI app found"))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun addMoneyCreditsOnlyASuccessfulUpiPayment() {
        loginAs(RETAILER, RETAILER_PASS)
        // The UPI app is a host stand-in: a handler for upi:// whose results the test delivers
        val upiApp = ComponentName("com.example.upi", "com.example.upi.PayActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(upiApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(upiApp, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("upi") })
        val a = Robolectric.buildActivity(UpiPaymentActivity::class.java).setup().get()
        // Runs one full round: it checks the payment link the screen builds, then returns a result
        // as a UPI app would, with the response text in the "response" extra, or no data when
        // response is null.
        fun pay(resultCode: Int, response: String?) {
            a.type(R.id.etAmount, "100"); a.click(R.id.btnPay)
            // The chooser is started for a result and carries the actual UPI intent as
            // EXTRA_INTENT.
            val chooser = shadowOf(a).nextStartedActivityForResult.intent
            val upi = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("jainmoneypay@upi", upi.data!!.getQueryParameter("pa"))
            assertEquals("100", upi.data!!.getQueryParameter("am"))
            shadowOf(a).receiveResult(chooser, resultCode, response?.let { Intent().putExtra("response", it) })
        }

        pay(Activity.RESULT_OK, "txnId=UPI1&responseCode=00&Status=SUCCESS&txnRef=R1")
        // Status=SUCCESS credits the wallet: 1000 + 100 shows as 1100.00 once the reply arrives.
        waitUntil { a.text(R.id.tvWalletBalance) == "₹1100.00" }
        assertEquals("₹100.00 added to your wallet", a.text(R.id.tvPaymentStatus))

        // A FAILURE response and a cancelled result change only the status text.
        pay(Activity.RESULT_OK, "txnId=UPI2&responseCode=ZD&Status=FAILURE&txnRef=R2")
        assertEquals("Payment failed", a.text(R.id.tvPaymentStatus))
        pay(Activity.RESULT_CANCELED, null)
        assertEquals("Payment cancelled", a.text(R.id.tvPaymentStatus))
        waitUntil { true }
        // The server still holds 1100, so neither of the later payments was credited.
        assertEquals(1100.0, balanceOf(RETAILER, RETAILER_PASS), 0.001)
    }

    @Test
    fun historyTabListsNewestFirstAndSearchesByNumber() {
        loginAs(RETAILER, RETAILER_PASS)
        // The second recharge is newer, so the tab must list it first.
        recharge("3", RETAILER, RETAILER_PASS, "9811111111", "10")
        recharge("3", RETAILER, RETAILER_PASS, "9822222222", "20")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_history
        waitUntil { a.supportFragmentManager.findFragmentById(R.id.fragment_container) is HistoryFragment }
        val rv = a.findViewById<RecyclerView>(R.id.rvRechargeHistory)
        waitUntil { rv.adapter!!.itemCount == 2 }
        assertEquals(listOf("Recharge No:9822222222", "Recharge No:9811111111"), rows(rv).map { it.text(R.id.tvRecnNumber) })

        // Search filters as text is typed, with no wait or button; "98111" matches only the first
        // number.
        a.type(R.id.etSearchNumber, "98111")
        assertEquals(listOf("Recharge No:9811111111"), rows(rv).map { it.text(R.id.tvRecnNumber) })
    }

    @Test
    fun rechargeHistoryScreenHostsTheHistoryFragment() {
        loginAs(RETAILER, RETAILER_PASS)
        recharge("3", RETAILER, RETAILER_PASS, "9811111111", "10")
        val a = Robolectric.buildActivity(RechargeHistoryActivity::class.java).setup().get()
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.history_container) is HistoryFragment)
        val rv = a.findViewById<RecyclerView>(R.id.rvRechargeHistory)
        waitUntil { rv.adapter!!.itemCount == 1 }
        a.click(R.id.ivBackBtn)
        assertTrue(a.isFinishing)
    }

    @Test
    fun disputeFromASuccessfulRowOnlyOnce() {
        loginAs(RETAILER, RETAILER_PASS)
        // The reply message ends with "Txn ID " and the id, which the dispute screen must show.
        val txn = recharge("3", RETAILER, RETAILER_PASS, "9811111111", "10").getString("message").substringAfter("Txn ID ")
        val history = Robolectric.buildActivity(RechargeHistoryActivity::class.java).setup()
        val rv = history.get().findViewById<RecyclerView>(R.id.rvRechargeHistory)
        waitUntil { rv.adapter!!.itemCount == 1 }
        rows(rv)[0].findViewById<View>(R.id.btnDispute).performClick()
        // The intent is kept and reused below to open the dispute screen several times.
        val intent = shadowOf(history.get()).nextStartedActivity
        assertEquals(RaiseDisputeActivity::class.java.name, intent.component!!.className)
        // History goes to the background as it would behind the dispute screen, so the later
        // restart can reload its rows.
        history.pause().stop()

        // Each call builds a fresh dispute screen from the same intent and checks that it shows
        // the row's number, amount, operator display name and transaction id.
        fun dispute(reason: String): RaiseDisputeActivity {
            val d = Robolectric.buildActivity(RaiseDisputeActivity::class.java, intent).setup().get()
            assertEquals(listOf("9811111111", "₹ 10.00", "Skyline Mobile", txn),
                listOf(R.id.tvDisputeNumber, R.id.tvDisputeAmount, R.id.tvDisputeOperator, R.id.tvDisputeTxnId).map { d.text(it) })
            d.type(R.id.etDisputeReason, reason); d.click(R.id.btnSubmitDispute)
            return d
        }
        val d = dispute("")
        assertNotNull(d.findViewById<EditText>(R.id.etDisputeReason).error)
        val ok = dispute("Not credited")
        waitUntil { ok.isFinishing }
        assertEquals("Dispute raised", ShadowToast.getTextOfLatestToast())

        // Back in the foreground the list reloads: the row shows its dispute label and hides the
        // button.
        history.restart().start().resume()
        waitUntil { rows(rv)[0].findViewById<View>(R.id.tvDispute).visibility == View.VISIBLE }
        assertEquals(View.GONE, rows(rv)[0].findViewById<View>(R.id.btnDispute).visibility)

        // Reusing the old intent gets past the hidden button; the server refuses the repeat and
        // the screen stays open.
        val again = dispute("Still not credited")
        waitUntil { ShadowToast.getTextOfLatestToast() == "This recharge is already disputed" }
        assertTrue(!again.isFinishing)
    }
}
