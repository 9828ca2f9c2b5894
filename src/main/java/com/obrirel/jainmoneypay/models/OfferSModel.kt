package com.obrirel.jainmoneypay.models

/** One plan of an operator: its price and what it gives. */
data class OfferSModel(
    val rs: String?,
    val desc: String?
)
