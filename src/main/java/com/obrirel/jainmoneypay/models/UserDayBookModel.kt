package com.obrirel.jainmoneypay.models

/** A user's day book for one day. */
data class UserDayBookModel(
    val date: String?,
    val opening_balance: String?,
    val money_in: String?,
    val money_out: String?,
    val recharge_count: String?,
    val recharge_total: String?,
    val closing_balance: String?
)
