/*
 * Shows plans as a price and a description and reports a tapped plan to the listener. Rows are
 * drawn straight from the caller's list.
 */
package com.obrirel.jainmoneypay.recyclerview_adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.models.OfferSModel

/** Plan rows of the offers sheet; a tap hands the row's plan to the listener. */
class OfferDetailsAdapter(
    private val context: Context,
    private val list: ArrayList<OfferSModel>,
    private val listener: ListAdapterListener
) : RecyclerView.Adapter<OfferDetailsAdapter.ViewHolder>() {

    interface ListAdapterListener {
        fun onClickAtOKButton(offerSModel: OfferSModel?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_offer_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * The click listener is set on each bind, so a recycled row reports the plan it now shows, not
     * the one it first held.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val offerSModel = list[position]
        holder.tvOfferPrice.text = "${context.resources.getString(R.string.Rs)}${offerSModel.rs}"
        holder.tvOfferDesc.text = offerSModel.desc
        holder.itemView.setOnClickListener {
            listener.onClickAtOKButton(offerSModel)
        }
    }

    /**
     * Counts the caller's list directly, so the caller must notify the adapter after changing it.
     */
    override fun getItemCount(): Int = list.size

    /**
     * Finds the two text views once per holder, not on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvOfferPrice: TextView = itemView.findViewById(R.id.tvOfferPrice)
        val tvOfferDesc: TextView = itemView.findViewById(R.id.tvOfferDesc)
    }
}
