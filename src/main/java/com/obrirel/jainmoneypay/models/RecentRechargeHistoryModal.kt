package com.obrirel.jainmoneypay.models

import java.io.Serializable

/** One recharge of the user's history; it travels in a Bundle, hence Serializable. */
data class RecentRechargeHistoryModal(
    val txn_id: String?,
    val reqdate: String?,
    val operatorname: String?,
    val amount: String?,
    val txn_clbal: String?,
    val status: String?,
    val mobileno: String?,
    val txn_opbal: String?,
    val operator_image: String?,
    val statusdesc: String?,
    val retailer: String?,
    val distributor: String?,
    val master: String?,
    val dispute_status: String?
) : Serializable
