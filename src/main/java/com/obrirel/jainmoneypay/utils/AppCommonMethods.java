package com.obrirel.jainmoneypay.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;

/**
 * Checks shared by the screens. Written in Java so that isNetworkAvailable serves both as a call and
 * as a Kotlin property.
 */
public class AppCommonMethods {
    private final Context context;

    public AppCommonMethods(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A mobile number is ten digits. */
    public static boolean checkForMobile(EditText editText) {
        return editText.getText().toString().trim().matches("\\d{10}");
    }

    public static boolean checkForEmail(EditText editText) {
        return Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString().trim()).matches();
    }

    public static void onSNACK(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
