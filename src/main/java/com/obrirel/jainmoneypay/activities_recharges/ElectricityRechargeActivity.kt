/*
 * Its two overrides take effect in the inherited onCreate, changing operators and layout.
 */
package com.obrirel.jainmoneypay.activities_recharges

import com.obrirel.jainmoneypay.R

class ElectricityRechargeActivity : DthRechargeActivity() {
    override val operatorType = "electricity"
    override val layoutId = R.layout.activity_electricity_recharge
}
