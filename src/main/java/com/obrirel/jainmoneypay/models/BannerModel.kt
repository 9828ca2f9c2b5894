/*
 * One banner's id and image, and either may be null.
 */
package com.obrirel.jainmoneypay.models

data class BannerModel(
    val bid: String?,
    val image: String?
)
