/*
 * Exercises the fund screens for the three account levels under Robolectric: requesting funds from
 * the upline, listing and searching the downline, transferring money, and creating a user. Tests
 * log in as MASTER, DISTRIBUTOR or RETAILER, open a screen, fill fields through the synthetic view
 * properties and click. They wait for the request to finish by polling the progress bar, then read
 * the outcome from a field error, the latest dialog or toast, or the RecyclerView's laid-out rows.
 * Balances and accounts are also checked directly on the server, with balanceOf and call.
 */
package com.obrirel.jainmoneypay

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obrirel.jainmoneypay.activities_fundtransfers.CreateUserActivity
import com.obrirel.jainmoneypay.activities_fundtransfers.FundTransferActivity
import com.obrirel.jainmoneypay.activities_fundtransfers.RequestFundsActivity
import com.obrirel.jainmoneypay.activities_fundtransfers.UserListActivity
import com.obrirel.jainmoneypay.models.UserListModel
import kotlinx.android.synthetic.main.activity_create_user.*
import kotlinx.android.synthetic.main.activity_fund_transfer.*
import kotlinx.android.synthetic.main.activity_request_funds.*
import kotlinx.android.synthetic.main.activity_user_list.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class FundsTest : AppTestBase() {

    /**
     * reified lets callers name only the activity type, for example open<UserListActivity>(),
     * while the intent stays optional.
     */
    private inline fun <reified T : Activity> open(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Waits for the reply (the spinner goes back to INVISIBLE). */
    private fun waitReply(a: Activity) = waitUntil { a.findViewById<View>(R.id.progress_bar).visibility == View.INVISIBLE }

    /**
     * Returns null when no dialog has been shown; the cast fails if the latest dialog is of
     * another type.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun dialogText() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    private fun clickOk() {
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work queued by the dismissal, so the screen's reaction
        // to OK, such as finishing, can be asserted at once.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The rows the RecyclerView shows after a layout pass. */
    private fun rows(rv: RecyclerView): List<View> {
        // Robolectric does not lay views out by itself; measuring and laying out at a fixed 480 by
        // 1600 makes the adapter bind its rows, so childCount reflects the data.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 1600)
        // Only rows that fit the laid-out height become children, which holds for the few rows
        // these tests expect.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    private fun mobiles(rv: RecyclerView) = rows(rv).map { it.findViewById<TextView>(R.id.tvUserMobile).text.toString() }

    @Test
    fun requestFunds_goesToTheUpline() {
        loginAs(RETAILER, RETAILER_PASS)
        val a = open<RequestFundsActivity>()
        waitReply(a)
        // The retailer starts with 1000, which the screen shows with the rupee sign and two
        // decimals.
        assertEquals("₹1000.00", a.tvHomeWalletBalance.text.toString())
        // The heading names the upline level the request goes to: DISTRIBUTOR for a retailer.
        assertEquals("Request Funds to - DISTRIBUTOR", a.tvRequestMoneyTo.text.toString())
        a.btnRequestMoney.performClick()
        assertEquals("Invalid Reference Number", a.etRefNumber.error)
        a.etRefNumber.setText("REF1")
        a.btnRequestMoney.performClick()
        assertEquals("Invalid Amount", a.etRequestAmount.error)
        // An amount of 0 passes the local check but the server refuses it, so the failure dialog
        // appears.
        a.etRequestAmount.setText("0")
        a.btnRequestMoney.performClick()
        waitReply(a)
        assertEquals("Fund Requested Failed", dialogText())
        clickOk()
        // Both fields are filled again before the valid request of 500.
        a.etRefNumber.setText("REF1")
        a.etRequestAmount.setText("500")
        a.btnRequestMoney.performClick()
        waitReply(a)
        assertEquals("Fund Requested Successfully", dialogText())

        // The stand-in refuses a request whose req_to is not the user's upline type.
        loginAs(DISTRIBUTOR, DISTRIBUTOR_PASS)
        val d = open<RequestFundsActivity>()
        waitReply(d)
        // A distributor's upline level is MASTER, and the request to it is accepted.
        assertEquals("Request Funds to - MASTER", d.tvRequestMoneyTo.text.toString())
        d.etRefNumber.setText("REF2")
        d.etRequestAmount.setText("700")
        d.btnRequestMoney.performClick()
        waitReply(d)
        assertEquals("Fund Requested Successfully", dialogText())
    }

    @Test
    fun userList_showsDownline_searches_andOpensTransfer() {
        loginAs(DISTRIBUTOR, DISTRIBUTOR_PASS)
        val d = open<UserListActivity>()
        waitReply(d)
        // The distributor's downline holds only the retailer.
        assertEquals(listOf(RETAILER), mobiles(d.rvUserList))

        loginAs(MASTER, MASTER_PASS)
        // A second distributor is created under the master, whose cus_id is "1", so the master's
        // list has two rows.
        call("createUser", "cus_id" to "1", "name" to "Second Dist", "email" to "s@example.com", "mobile" to "9000000010",
            "password" to "pw", "pass" to MASTER_PASS, "cus_mobile" to MASTER)
        val a = open<UserListActivity>()
        waitReply(a)
        assertEquals(listOf(DISTRIBUTOR, "9000000010"), mobiles(a.rvUserList))
        a.ivSearchBtn.performClick()
        assertEquals("Please enter mobile or name", a.etSearchMobName.error)
        // The lowercase "second" is expected to find "Second Dist", so name matching ignores case.
        a.etSearchMobName.setText("second")
        a.ivSearchBtn.performClick()
        waitReply(a)
        assertEquals(listOf("9000000010"), mobiles(a.rvUserList))
        a.etSearchMobName.setText(DISTRIBUTOR)
        a.ivSearchBtn.performClick()
        waitReply(a)
        assertEquals(listOf(DISTRIBUTOR), mobiles(a.rvUserList))
        // Clearing the search box is expected to reload the full list on its own, without pressing
        // search.
        a.etSearchMobName.setText("")
        waitReply(a)
        assertEquals(2, rows(a.rvUserList).size)

        rows(a.rvUserList)[0].findViewById<View>(R.id.btnTransfer).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(FundTransferActivity::class.java.name, started.component!!.className)
        // The transfer button passes the row's user to the transfer screen as a serializable
        // extra.
        assertEquals(DISTRIBUTOR, (started.getSerializableExtra("userListModel") as UserListModel).cus_mobile)
    }

    @Test
    fun userList_failedReply_clearsTheRows() {
        loginAs(MASTER, MASTER_PASS)
        val a = open<UserListActivity>()
        waitReply(a)
        // The master starts with one downline row, the distributor.
        assertEquals(1, rows(a.rvUserList).size)
        // The stored password no longer matches, so the next USER_LIST reply is a refusal.
        call("changePassword", "cus_id" to "1", "current_pass" to MASTER_PASS, "new_pass" to "other", "pass" to MASTER_PASS, "cus_mobile" to MASTER)
        a.etSearchMobName.setText("Dist")
        a.ivSearchBtn.performClick()
        waitReply(a)
        // A refused list reply must empty the list, not leave the earlier row showing.
        assertEquals(0, rows(a.rvUserList).size)
    }

    @Test
    fun fundTransfer_fromTheList_movesTheMoney() {
        loginAs(MASTER, MASTER_PASS)
        // The recipient is passed the way the user list passes it, so the transfer screen has no
        // mobile to ask for.
        val to = UserListModel("2", "Distributor User", DISTRIBUTOR, "distributor@example.com", "distributor")
        val a = open<FundTransferActivity>(Intent(app, FundTransferActivity::class.java).putExtra("userListModel", to))
        assertTrue(a.tvTransferTo.text.contains("Distributor User") && a.tvTransferTo.text.contains(DISTRIBUTOR))
        // With a recipient given, the mobile field is hidden and only the amount is asked for.
        assertEquals(View.GONE, a.etTransferMobile.visibility)
        a.btnTransferFunds.performClick()
        assertEquals("Invalid Amount", a.etTransferAmount.error)
        a.etTransferAmount.setText("250")
        a.btnTransferFunds.performClick()
        waitReply(a)
        // Worked amounts: the master has 10000, so sending 250 leaves 9750, and the distributor's
        // 5000 becomes 5250.
        assertEquals("₹250.00 transferred to Distributor User\nAvailable Balance: ₹9750.00", dialogText())
        assertEquals(9750.0, balanceOf(MASTER, MASTER_PASS), 0.0)
        assertEquals(5250.0, balanceOf(DISTRIBUTOR, DISTRIBUTOR_PASS), 0.0)
        clickOk()
        // Pressing OK on the success dialog closes the screen.
        assertTrue(a.isFinishing)
    }

    @Test
    fun fundTransfer_typedMobile_andServerRefusal() {
        loginAs(DISTRIBUTOR, DISTRIBUTOR_PASS)
        val a = open<FundTransferActivity>()
        // The amount is filled but the mobile is not, so the local mobile check fails first.
        a.etTransferAmount.setText("6000")
        a.btnTransferFunds.performClick()
        assertEquals("Please Enter Valid Mobile", a.etTransferMobile.error)
        a.etTransferMobile.setText(RETAILER)
        a.btnTransferFunds.performClick()
        waitReply(a)
        // 6000 exceeds the distributor's 5000, so the server refuses the transfer and no balance
        // changes.
        assertEquals("Insufficient balance", dialogText())
        clickOk()
        // After a refusal the screen stays open so the amount can be changed.
        assertFalse(a.isFinishing)
        assertEquals(5000.0, balanceOf(DISTRIBUTOR, DISTRIBUTOR_PASS), 0.0)
        a.etTransferAmount.setText("100")
        a.btnTransferFunds.performClick()
        waitReply(a)
        // Sending 100 leaves the distributor 4900 and raises the retailer from 1000 to 1100.
        assertTrue(dialogText()!!.endsWith("₹4900.00"))
        assertEquals(1100.0, balanceOf(RETAILER, RETAILER_PASS), 0.0)
    }

    @Test
    fun createUser_checksFields_thenTheUserIsListedAndLogsIn() {
        loginAs(MASTER, MASTER_PASS)
        val a = open<CreateUserActivity>()
        // The fields are checked in order: name, email, mobile, then password, each click stopping
        // at the first bad one.
        a.btnCreateUser.performClick()
        assertEquals("Enter Name", a.etUserName.error)
        a.etUserName.setText("New Dist")
        a.etUserEmail.setText("bad")
        a.btnCreateUser.performClick()
        assertEquals("Please Enter Valid Email", a.etUserEmail.error)
        a.etUserEmail.setText("new@example.com")
        a.etUserMobile.setText("12345")
        a.btnCreateUser.performClick()
        assertEquals("Please Enter Valid Mobile", a.etUserMobile.error)
        a.etUserMobile.setText("9000000020")
        a.btnCreateUser.performClick()
        assertEquals("Please Enter Valid Password", a.etUserPassword.error)
        a.etUserPassword.setText("newpass")
        a.btnCreateUser.performClick()
        waitUntil { a.isFinishing }
        // The toast is required to start with the new user's name and the level below the creator.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("New Dist is now your distributor"))

        val list = open<UserListActivity>()
        waitReply(list)
        assertEquals(listOf(DISTRIBUTOR, "9000000020"), mobiles(list.rvUserList))
        val login = call("loginByPassword", "mobile" to "9000000020", "password" to "newpass")
        assertEquals("true", login.getString("status"))
        // A user created by a master is given the distributor level.
        assertEquals("distributor", login.getJSONArray("result").getJSONObject(0).getString("cus_type"))
    }

    @Test
    fun createUser_retailerIsRefusedByTheServer() {
        // The form passes every local check, so the refusal for a retailer comes from the server.
        loginAs(RETAILER, RETAILER_PASS)
        val a = open<CreateUserActivity>()
        a.etUserName.setText("X")
        a.etUserEmail.setText("x@example.com")
        a.etUserMobile.setText("9000000030")
        a.etUserPassword.setText("pw")
        a.btnCreateUser.performClick()
        waitReply(a)
        assertEquals("A retailer cannot create users", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
    }
}
