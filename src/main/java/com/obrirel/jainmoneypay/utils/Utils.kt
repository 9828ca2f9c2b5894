/*
 * Offers a short toast that takes its context as an argument, and a way to close the soft
 * keyboard.
 */
package com.obrirel.jainmoneypay.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

fun toast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

fun hideKeyboard(activity: Activity) {
    // With no focused view there is no window token to use, so nothing is done.
    val view = activity.currentFocus ?: return
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}
