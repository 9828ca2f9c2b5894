/*
 * Sets the background from the int pref "theme", points the toolbar's back icon at onBackPressed,
 * and puts a HistoryFragment in history_container. That fragment does all the loading and
 * searching.
 */
package com.obrirel.jainmoneypay.activities_reports

import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.fragments_bottom.HistoryFragment
import com.obrirel.jainmoneypay.utils.AppPrefs

import kotlinx.android.synthetic.main.activity_recharge_history.*

/** The recharge history screen: hosts the History tab's fragment. */
class RechargeHistoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge_history)
        rl_main.setBackgroundResource(AppPrefs.getIntPref("theme", this@RechargeHistoryActivity))
        custToolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener { onBackPressed() }
        // This runs only on first creation. After recreation the FragmentManager restores the
        // fragment itself, and replacing again would throw it away for a new one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.history_container, HistoryFragment())
                .commit()
        }
    }
}
