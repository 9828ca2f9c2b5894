/*
 * Drives the app's sign-in screens under Robolectric: the launcher entry, login, registration, the
 * forgotten-password dialog, the fingerprint screen, password and PIN changes, and logout. Most
 * tests build an activity, type into fields and click with the small extension helpers, then wait
 * for the asynchronous reply to appear as a field error, toast, snackbar, finish or started
 * activity. Results are checked on both sides: what the app saved in AppPrefs, and what the server
 * now answers when `call` sends it the same action directly. Tests that need an existing session
 * run loginAs before opening a screen.
 */
package com.obrirel.jainmoneypay

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.obrirel.jainmoneypay.activities_auth.ChangePasswordActivity
import com.obrirel.jainmoneypay.activities_auth.ChangePinActivity
import com.obrirel.jainmoneypay.activities_auth.FingerPrintActivity
import com.obrirel.jainmoneypay.activities_auth.FingerprintHelper
import com.obrirel.jainmoneypay.activities_auth.LoginActivity
import com.obrirel.jainmoneypay.activities_auth.RegisterActivity
import com.obrirel.jainmoneypay.activity_main.MainActivity
import com.obrirel.jainmoneypay.models.UserModel
import com.obrirel.jainmoneypay.utils.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AuthTest : AppTestBase() {
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.err(id: Int) = findViewById<EditText>(id).error?.toString()
    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call yields the
     * next started activity's class name, or null when none is left.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity?.component?.className
    private fun Activity.snack() = findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
    private val toast get() = ShadowToast.getTextOfLatestToast()
    /**
     * Reads back the user the app saved as a JSON string under "userModel", so tests can check
     * what the app stored rather than what the server sent.
     */
    private fun storedUser() = Gson().fromJson(AppPrefs.getStringPref("userModel", app), UserModel::class.java)
    /**
     * setup() takes the activity through create, start and resume, so its views and listeners
     * exist before any typing or clicking.
     */
    private fun <T : Activity> start(c: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(c, intent).setup().get()

    @Test
    fun launcherIsLogin() {
        // setPackage limits the lookup to this app, so the resolved activity is the one its
        // manifest marks as the launcher.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.obrirel.jainmoneypay")
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(LoginActivity::class.java.name, name)
        @Suppress("UNCHECKED_CAST")
        val a = start(Class.forName(name) as Class<Activity>, intent)
        assertFalse(a.isFinishing)
    }

    @Test
    fun loginSavesUserAndOpensMain() {
        val a = start(LoginActivity::class.java)
        a.type(R.id.etMobileNo, RETAILER); a.type(R.id.etPassword, RETAILER_PASS); a.click(R.id.cvLoginBtn)
        // The login request is asynchronous, so success is read from the screen finishing, not
        // from the click returning.
        waitUntil { a.isFinishing }
        assertEquals(MainActivity::class.java.name, a.started())
        assertEquals(RETAILER, storedUser().cus_mobile)
        assertTrue(AppPrefs.getBooleanPref("isLogin", app))
    }

    @Test
    fun loginRefusesBadFieldsAndShowsServerMessage() {
        val a = start(LoginActivity::class.java)
        // A five-digit number fails the local mobile check, so no request is sent and only the
        // field error is set.
        a.type(R.id.etMobileNo, "12345"); a.click(R.id.cvLoginBtn)
        assertEquals("Invalid Mobile", a.err(R.id.etMobileNo))
        a.type(R.id.etMobileNo, RETAILER); a.click(R.id.cvLoginBtn)
        assertEquals("Invalid Password", a.err(R.id.etPassword))
        a.type(R.id.etPassword, "wrong"); a.click(R.id.cvLoginBtn)
        waitUntil { toast != null }
        // The expected toast is whatever the server itself answers for these wrong credentials, so
        // the test does not fix the wording of the refusal.
        assertEquals(call("loginByPassword", "mobile" to RETAILER, "password" to "wrong").getString("message"), toast)
        assertFalse(a.isFinishing)
    }

    @Test
    fun forgotPasswordDialog() {
        val a = start(LoginActivity::class.java)
        a.click(R.id.tvForgotPassword)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.findViewById<EditText>(R.id.etForgotPassMobile)!!.setText(RETAILER)
        d.findViewById<EditText>(R.id.etForgotPassPin)!!.setText("9999")
        d.findViewById<Button>(R.id.btnForgotOk)!!.performClick()
        // PIN 9999 is refused and the dialog must stay open; with the right PIN 3333 the same
        // button closes it.
        waitUntil { toast == "Invalid User" }
        assertTrue(d.isShowing)
        d.findViewById<EditText>(R.id.etForgotPassPin)!!.setText("3333")
        d.findViewById<Button>(R.id.btnForgotOk)!!.performClick()
        waitUntil { toast == "Password Changed Succesfully" }
        assertFalse(d.isShowing)
    }

    @Test
    fun registerShowsServerTextAndOpensLogin() {
        val a = start(RegisterActivity::class.java)
        a.click(R.id.cvRegisterBtn)
        assertEquals("Enter Name", a.err(R.id.etRegName))
        a.type(R.id.etRegName, "New User"); a.type(R.id.etRegEmail, "new@example.com")
        a.type(R.id.etMobileNo, RETAILER); a.type(R.id.etRegPassword, "new123"); a.click(R.id.cvRegisterBtn)
        waitUntil { toast == "Mobile already registered" }
        assertFalse(a.isFinishing)
        // The same form is resubmitted with only the mobile changed to an unused number, so this
        // time the registration goes through.
        a.type(R.id.etMobileNo, "9000000099"); a.click(R.id.cvRegisterBtn)
        waitUntil { a.isFinishing }
        // The success toast is only required to be non-empty and different from the refusal, since
        // its text comes from the server.
        assertTrue(toast!!.isNotEmpty() && toast != "Mobile already registered")
        assertEquals(LoginActivity::class.java.name, a.started())
        // The new account must be able to log in with the password typed into the form.
        assertEquals("true", call("loginByPassword", "mobile" to "9000000099", "password" to "new123").getString("status"))
    }

    @Test
    fun returningUserGoesToFingerprintScreenAndLogsInByPassword() {
        loginAs(RETAILER, RETAILER_PASS)
        val login = start(LoginActivity::class.java)
        // With a saved session the login screen finishes at once and forwards to the fingerprint
        // screen instead of showing its form.
        assertTrue(login.isFinishing)
        val next = shadowOf(login).nextStartedActivity
        assertEquals(FingerPrintActivity::class.java.name, next.component!!.className)
        // The forwarded intent is reused so the fingerprint screen starts as it would have from
        // the login screen.
        val f = start(FingerPrintActivity::class.java, next)
        // No sensor: the platform answers the prompt with an error (Robolectric holds it until told).
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT, "No fingerprint hardware")
        // The error from the prompt must make the screen reveal its password fallback.
        waitUntil { f.findViewById<View>(R.id.rl_password).visibility == View.VISIBLE }
        f.type(R.id.etPassword, "wrong"); f.click(R.id.btnProceed)
        waitUntil { f.snack() == "Invalid Credentials" }
        f.type(R.id.etPassword, RETAILER_PASS); f.click(R.id.btnProceed)
        waitUntil { f.isFinishing }
        assertEquals(MainActivity::class.java.name, f.started())
    }

    @Test
    fun fingerprintHelperCallbacks() {
        loginAs(RETAILER, RETAILER_PASS)
        val f = start(FingerPrintActivity::class.java)
        val helper = FingerprintHelper(f)
        // Each callback is called directly with made-up codes and messages; the toast shows a
        // fixed heading, a newline, then the platform's message.
        helper.onAuthenticationError(7, "Too many attempts")
        assertEquals("Authentication error\nToo many attempts", toast)
        helper.onAuthenticationHelp(1, "Finger moved too fast")
        assertEquals("Authentication help\nFinger moved too fast", toast)
        helper.onAuthenticationFailed()
        assertEquals("Authentication failed.", toast)
        // An empty authentication result is enough for the helper to treat the fingerprint as
        // accepted and open the main screen.
        helper.onAuthenticationSucceeded(FingerprintManager.AuthenticationResult(null, null, 0, false))
        assertEquals(MainActivity::class.java.name, f.started())
    }

    @Test
    fun changePassword() {
        loginAs(RETAILER, RETAILER_PASS)
        val a = start(ChangePasswordActivity::class.java)
        // With every field empty, the current-password check fails first and its error is set
        // before any request.
        a.click(R.id.btnConfirm)
        assertEquals("Invalid Password", a.err(R.id.etCurrentPassword))
        a.type(R.id.etCurrentPassword, "wrong"); a.type(R.id.etNewPassword, "new123"); a.type(R.id.etConfirmPassword, "other")
        a.click(R.id.btnConfirm)
        // New and confirm passwords differ, so the mismatch toast is shown at once without
        // contacting the server.
        assertEquals("New Password doesn't match", toast)
        a.type(R.id.etConfirmPassword, "new123"); a.click(R.id.btnConfirm)
        // The new passwords now match, but the current one is wrong, so the refusal comes back
        // from the server.
        waitUntil { toast == "Invalid Password" }
        a.type(R.id.etCurrentPassword, RETAILER_PASS); a.type(R.id.etNewPassword, "new123"); a.type(R.id.etConfirmPassword, "new123")
        a.click(R.id.btnConfirm)
        waitUntil { a.isFinishing }
        assertEquals(MainActivity::class.java.name, a.started())
        assertEquals("new123", storedUser().cus_pass)
        // After the change the old password is refused and the new one accepted, proving the
        // server was updated and not only the saved user.
        assertEquals("false", call("loginByPassword", "mobile" to RETAILER, "password" to RETAILER_PASS).getString("status"))
        assertEquals("true", call("loginByPassword", "mobile" to RETAILER, "password" to "new123").getString("status"))
    }

    @Test
    fun changePin() {
        loginAs(RETAILER, RETAILER_PASS)
        val a = start(ChangePinActivity::class.java)
        a.click(R.id.btnConfirm)
        assertEquals("Invalid Pin", a.err(R.id.etCurrentPin))
        // The wrong current PIN passes the local length check, but confirm 5555 does not match new
        // 4444, so the mismatch toast comes first.
        a.type(R.id.etCurrentPin, "0000"); a.type(R.id.etNewPin, "4444"); a.type(R.id.etConfirmPin, "5555")
        a.click(R.id.btnConfirm)
        assertEquals("New Pin doesn't match", toast)
        a.type(R.id.etConfirmPin, "4444"); a.click(R.id.btnConfirm)
        waitUntil { toast == "Invalid Mobile or Pin" }
        // 3333 is the retailer's PIN that the server accepts, so this attempt changes it to 4444.
        a.type(R.id.etCurrentPin, "3333"); a.type(R.id.etNewPin, "4444"); a.type(R.id.etConfirmPin, "4444")
        a.click(R.id.btnConfirm)
        waitUntil { a.isFinishing }
        assertEquals(MainActivity::class.java.name, a.started())
        assertEquals("4444", storedUser().cus_pin)
        // Asks the server whether a PIN is valid for the retailer, sending the credentials the app
        // sends with this action.
        fun confirm(pin: String) = call("confirmPin", "mobile" to RETAILER, "pin" to pin, "pass" to RETAILER_PASS,
            "cus_mobile" to RETAILER, "cus_type" to "retailer").getString("status")
        assertEquals("true", confirm("4444"))
        // The old PIN must now be refused.
        assertEquals("false", confirm("3333"))
    }

    @Test
    fun logoutClearsSessionAndLoginStays() {
        loginAs(RETAILER, RETAILER_PASS)
        val m = start(MainActivity::class.java)
        m.findViewById<NavigationView>(R.id.navigation_view).findViewById<View>(R.id.rl_logOut).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { m.isFinishing }
        assertFalse(AppPrefs.getBooleanPref("isLogin", app))
        // Logout must clear both the login flag and the saved user; an empty string is what the
        // test reads back from AppPrefs afterwards.
        assertEquals("", AppPrefs.getStringPref("userModel", app))
        val next = shadowOf(m).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = start(LoginActivity::class.java, next)
        assertFalse(login.isFinishing)
        // With the session cleared, the login screen stays open and forwards nowhere, unlike the
        // returning-user case.
        assertNull(login.started())
    }
}
