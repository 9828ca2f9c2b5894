/*
 * Connects the back button and two contact views to system intents built from string resources.
 */
package com.obrirel.jainmoneypay.activities_navigation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obrirel.jainmoneypay.R
import kotlinx.android.synthetic.main.activity_support.*

/** Support contacts: the phone number opens the dialer, the e-mail address the mail app. */
class SupportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)

        ivBackBtn.setOnClickListener { onBackPressed() }

        tvSupportPhone.setOnClickListener {
            // ACTION_DIAL only fills in the number; no call is placed without the user.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getString(R.string.support_phone), null)))
        }
        tvSupportEmail.setOnClickListener {
            // A mailto: URI with ACTION_SENDTO limits the chooser to e-mail apps.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email))))
        }
    }
}
