/*
 * Wraps the framework fingerprint API. startAuth starts a scan with the given crypto object and
 * uses this object as the callback. Errors, hints and misses are shown as long toasts, and a match
 * opens the main screen. cancellationSignal is set only inside startAuth, so it must not be read
 * before the first call.
 */
package com.obrirel.jainmoneypay.activities_auth

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.os.CancellationSignal

import com.obrirel.jainmoneypay.activity_main.MainActivity

class FingerprintHelper(private val appContext: Context) :
    FingerprintManager.AuthenticationCallback() {

    lateinit var cancellationSignal: CancellationSignal
    fun startAuth(
        manager: FingerprintManager,
        cryptoObject: FingerprintManager.CryptoObject
    ) {
        cancellationSignal = CancellationSignal()
        // Without the USE_FINGERPRINT permission the method returns before scanning, so none of
        // the callbacks fire.
        if (ActivityCompat.checkSelfPermission(
                appContext,
                Manifest.permission.USE_FINGERPRINT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The compat signal is unwrapped into the framework type that this platform call takes.
        // Flags are 0 and no handler is passed.
        manager.authenticate(cryptoObject, cancellationSignal.cancellationSignalObject as android.os.CancellationSignal, 0, this, null)
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
        Toast.makeText(
            appContext,
            "Authentication error\n$errString", Toast.LENGTH_LONG
        ).show()
    }

    override fun onAuthenticationHelp(
        helpMsgId: Int,
        helpString: CharSequence
    ) {
        Toast.makeText(
            appContext,
            "Authentication help\n$helpString", Toast.LENGTH_LONG
        ).show()
    }

    override fun onAuthenticationFailed(

    ) {
        Toast.makeText(
            appContext,
            "Authentication failed.",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onAuthenticationSucceeded(
        result: FingerprintManager.AuthenticationResult
    ) {

        // No flags are added to the intent, so appContext has to be a context that can start an
        // activity as is.
        val intent = Intent(appContext, MainActivity::class.java)
        appContext.startActivity(intent)
    }

}
