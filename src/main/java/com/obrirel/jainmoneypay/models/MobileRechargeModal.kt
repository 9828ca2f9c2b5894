package com.obrirel.jainmoneypay.models

/** One operator of a service, as the operator list sends it. */
data class MobileRechargeModal(
    val operatorname: String?,
    val opcodenew: String?,
    val operator_image: String?
)
