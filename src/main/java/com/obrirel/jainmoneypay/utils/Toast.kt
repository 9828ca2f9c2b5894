/*
 * Shows a short toast as an extension call on any Context.
 */
package com.obrirel.jainmoneypay.utils

import android.content.Context
import android.widget.Toast

fun Context.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
