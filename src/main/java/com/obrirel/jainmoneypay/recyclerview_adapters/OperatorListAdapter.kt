/*
 * Shows operators with their names and logos and reports a tapped operator to the listener. Logos
 * load from the image folder of the current BASE_URL, and rows are drawn from the caller's list.
 */
package com.obrirel.jainmoneypay.recyclerview_adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.models.MobileRechargeModal
import com.obrirel.jainmoneypay.network_calls.AppApiUrl

/** Operator rows of the picker sheet; a tap hands the row's operator to the listener. */
class OperatorListAdapter(
    private val context: Context,
    private val list: ArrayList<MobileRechargeModal>,
    private val listener: ListAdapterListener
) : RecyclerView.Adapter<OperatorListAdapter.ViewHolder>() {

    interface ListAdapterListener {
        fun onClickAtOKButton(mobileRechargeModal: MobileRechargeModal?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_operator_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mobileRechargeModal = list[position]
        holder.tvOperatorName.text = mobileRechargeModal.operatorname
        // IMAGE_URL is recomputed from BASE_URL on each read, so with BASE_URL B and image op1.png
        // the logo loads from B + "images/op1.png". Glide drops any earlier load into the same
        // recycled view.
        Glide.with(context)
            .load(AppApiUrl.IMAGE_URL + mobileRechargeModal.operator_image)
            .into(holder.ivOperatorLogo)
        // Set on each bind, so a recycled row reports the operator it now shows.
        holder.itemView.setOnClickListener {
            listener.onClickAtOKButton(mobileRechargeModal)
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Looks up the name and logo views once per holder.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvOperatorName: TextView = itemView.findViewById(R.id.tvOperatorName)
        val ivOperatorLogo: ImageView = itemView.findViewById(R.id.ivOperatorLogo)
    }
}
