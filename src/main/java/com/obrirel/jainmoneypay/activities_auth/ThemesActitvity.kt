/*
 * Pairs four tappable views with four background drawables; tapping one saves that drawable's
 * resource id under "theme" and closes the screen.
 */
package com.obrirel.jainmoneypay.activities_auth

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.utils.AppPrefs
import kotlinx.android.synthetic.main.activity_themes.*

/** Lets the user pick a background; the screens read its drawable id from the "theme" pref. */
class ThemesActitvity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_themes)

        val themes = mapOf(
            tvTheme1 to R.drawable.theme_bg_1,
            tvTheme2 to R.drawable.theme_bg_2,
            tvTheme3 to R.drawable.theme_bg_3,
            tvTheme4 to R.drawable.theme_bg_4
        )
        for ((view, theme) in themes) {
            view.setOnClickListener {
                // Storing the raw resource id lets other screens pass it straight to
                // setBackgroundResource, as the screens below do in onCreate.
                AppPrefs.putIntPref("theme", theme, this)
                // No confirmation is shown; the screen returns at once.
                finish()
            }
        }
    }
}
