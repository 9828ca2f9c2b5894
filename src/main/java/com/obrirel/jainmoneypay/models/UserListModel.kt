package com.obrirel.jainmoneypay.models

import java.io.Serializable

/** A user under the logged-in one; it travels in a Bundle, hence Serializable. */
data class UserListModel(
    val cus_id: String?,
    val cus_name: String?,
    val cus_mobile: String?,
    val cus_email: String?,
    val cus_type: String?
) : Serializable
