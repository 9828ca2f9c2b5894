/*
 * Carries one customer record as plain string fields.
 */
package com.obrirel.jainmoneypay.models

/**
 * All eleven fields are required non-null Strings with no defaults, and instances compare by
 * value.
 */
data class UserModel(
    val cus_city: String,
    val cus_email: String,
    val cus_id: String,
    val cus_mobile: String,
    val cus_name: String,
    val cus_pass: String,
    val cus_pin: String,
    val cus_pincode: String,
    val cus_state: String,
    val cus_type: String,
    val package_id: String
)
