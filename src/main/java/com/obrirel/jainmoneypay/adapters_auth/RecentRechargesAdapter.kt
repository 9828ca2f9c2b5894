/*
 * Binds a list of recent recharge records to RecyclerView rows, one row per record, and lets the
 * user open a dispute screen from some of those rows. The adapter keeps the list by reference, and
 * filterList swaps it for another list and redraws every row. onCreateViewHolder inflates the row
 * layout and stores two values: the parent's context and the user's role from AppPrefs.
 * onBindViewHolder relies on both, using the context for string, colour, Glide and activity calls
 * and the role to choose which commission field to show. Each bind resets the status colours, the
 * dispute button and the disputed label, because rows are reused for other records.
 */
package com.obrirel.jainmoneypay.adapters_auth

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.activities_recharges.RaiseDisputeActivity
import com.obrirel.jainmoneypay.models.RecentRechargeHistoryModal
import com.obrirel.jainmoneypay.network_calls.AppApiUrl
import com.obrirel.jainmoneypay.utils.AppPrefs

/**
 * The list argument is stored without copying, and the context argument is used only to build
 * mInflater.
 */
class RecentRechargesAdapter(
    context: Context?,
    rechargeHistoryModalList: ArrayList<RecentRechargeHistoryModal>
) : RecyclerView.Adapter<RecentRechargesAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var rechargeHistoryModalList: List<RecentRechargeHistoryModal> = rechargeHistoryModalList
    /**
     * This is null until the first onCreateViewHolder. RecyclerView creates a holder before it
     * binds one, so the non-null assertions in onBindViewHolder depend on that order.
     */
    private var mContext: Context? = null
    /**
     * This is read again from preferences each time a row view is created. Any value other than
     * "retailer" or "distributor" makes rows show the master commission.
     */
    var user_type: String = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        user_type = AppPrefs.getStringPref("user_type", mContext).toString()
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_recent_recharges, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position comes from RecyclerView and stays below getItemCount, which is the size of the
        // current list.
        val rechargeHistoryModal = rechargeHistoryModalList[position]

        holder.tvTxnId.text = rechargeHistoryModal.txn_id
        holder.tvDate.text = rechargeHistoryModal.reqdate
        // tvOperatorId and tvOperator both show operatorname, and tvRefId below shows statusdesc.
        holder.tvOperatorId.text = rechargeHistoryModal.operatorname
        // Amounts and balances are shown as the R.string.Rs text, a space, then the raw field
        // value, with no number formatting.
        holder.tvRecAmount.text =
            "${mContext!!.resources.getString(R.string.Rs)} ${rechargeHistoryModal.amount}"
        holder.tvBalance.text =
            "${mContext!!.resources.getString(R.string.Rs)} ${rechargeHistoryModal.txn_clbal}"
        holder.tvOperator.text = rechargeHistoryModal.operatorname
        holder.tvStatus.text = rechargeHistoryModal.status
        holder.tvRecnNumber.text = "Recharge No:" + rechargeHistoryModal.mobileno
        holder.tvOpeningBalance.text =
            "${mContext!!.resources.getString(R.string.Rs)} ${rechargeHistoryModal.txn_opbal}"

        // The image address is the plain concatenation of IMAGE_URL and operator_image. Loading
        // into a reused ImageView replaces any earlier Glide request for that view.
        Glide.with(mContext!!)
            .load(AppApiUrl.IMAGE_URL + rechargeHistoryModal.operator_image)
            .into(holder.ivOperator)
        holder.tvRefId.text = rechargeHistoryModal.statusdesc

        // Commission shown depends on the logged-in user's role
        if (user_type == "retailer") {
            // An empty commission prints the prefix followed directly by 0, while any other value
            // follows the prefix after a space. For example, retailer "" gives prefix+"0" and
            // "1.50" gives prefix+" 1.50". The distributor and master branches follow the same
            // pattern.
            if(rechargeHistoryModal.retailer.equals("")) {
                holder.tvCommisionRecvd.text =
                    "${mContext!!.resources.getString(R.string.Rs)}0"
            }
            else {
                holder.tvCommisionRecvd.text =
                    "${mContext!!.resources.getString(R.string.Rs)} ${rechargeHistoryModal.retailer}"
            }
        } else if (user_type == "distributor") {
            if(rechargeHistoryModal.distributor.equals("")) {
                holder.tvCommisionRecvd.text =
                    "${mContext!!.resources.getString(R.string.Rs)}0"
            }
            else {
                holder.tvCommisionRecvd.text =
                    "${mContext!!.resources.getString(R.string.Rs)} ${rechargeHistoryModal.distributor}"
            }
        } else {
            if(rechargeHistoryModal.master.equals("")) {
                holder.tvCommisionRecvd.text =
                    "${mContext!!.resources.getString(R.string.Rs)}0"
            }
            else {
                holder.tvCommisionRecvd.text =
                    "${mContext!!.resources.getString(R.string.Rs)} ${rechargeHistoryModal.master}"
            }
        }

        // Status matching is exact and case-sensitive, so "failed" or "Success" falls through to
        // the last branch and is shown uncoloured. Every branch sets both the dispute button and
        // the disputed label, so a reused row never keeps the previous record's state.
        if (rechargeHistoryModal.status.toString() == "FAILED") {
            holder.btnDispute.visibility = View.GONE
            holder.tvStatus.text = "FAILED"
            holder.tvStatus.setTextColor(mContext!!.resources.getColor(R.color.material_red_700))
            holder.tvRecnNumber.setBackgroundColor(mContext!!.resources.getColor(R.color.material_red_500))
            // A failed recharge cannot be disputed from this row, but it still shows the disputed
            // label if a dispute was already raised.
            if (rechargeHistoryModal.dispute_status.toString() == "disputed") {
                holder.btnDispute.visibility = View.GONE
                holder.tvDisputedStatus.visibility = View.VISIBLE
            } else
                holder.tvDisputedStatus.visibility = View.GONE
        } else {
            if (rechargeHistoryModal.status.toString() == "SUCCESS") {
                holder.tvStatus.text = "SUCCESS"
                // Only a SUCCESS record that has not been disputed keeps the dispute button. The
                // button is made visible here first and hidden again below when dispute_status is
                // "disputed".
                holder.btnDispute.visibility = View.VISIBLE
                holder.tvRecnNumber.setBackgroundColor(mContext!!.resources.getColor(R.color.material_green_700))
                holder.tvStatus.setTextColor(mContext!!.resources.getColor(R.color.material_green_700))
                if (rechargeHistoryModal.dispute_status.equals("disputed")) {
                    holder.btnDispute.visibility = View.GONE
                    holder.tvDisputedStatus.visibility = View.VISIBLE
                } else
                    holder.tvDisputedStatus.visibility = View.GONE
            } else {
                if (rechargeHistoryModal.status.toString() == "PENDING") {
                    holder.btnDispute.visibility = View.GONE
                    holder.tvStatus.text = "PENDING"
                    holder.tvRecnNumber.setBackgroundColor(mContext!!.resources.getColor(R.color.amber))
                    holder.tvStatus.setTextColor(mContext!!.resources.getColor(R.color.amber))
                    if (rechargeHistoryModal.dispute_status.equals("disputed")) {
                        holder.btnDispute.visibility = View.GONE
                        holder.tvDisputedStatus.visibility = View.VISIBLE
                    } else
                        holder.tvDisputedStatus.visibility = View.GONE
                } else {
                    // A status other than FAILED, SUCCESS or PENDING is shown as it is, without a
                    // status colour, and the dispute button is hidden.
                    holder.btnDispute.visibility = View.GONE
                    holder.tvStatus.text = rechargeHistoryModal.status
                    holder.tvRecnNumber.setBackgroundColor(Color.TRANSPARENT)
                    holder.tvStatus.setTextColor(mContext!!.resources.getColor(R.color.black))
                    if (rechargeHistoryModal.dispute_status.equals("disputed")) {
                        holder.tvDisputedStatus.visibility = View.VISIBLE
                    } else
                        holder.tvDisputedStatus.visibility = View.GONE
                }
            }
        }

        // A new listener is set on every bind and captures this bind's record. A reused row
        // therefore opens the dispute screen for the record it now shows. The button can only be
        // visible for the SUCCESS case above.
        holder.btnDispute.setOnClickListener {
            val bundle = Bundle()
            // The activity is started from mContext, the RecyclerView parent's context stored in
            // onCreateViewHolder. putSerializable below requires the model type to be
            // Serializable.
            val intent = Intent(mContext, RaiseDisputeActivity::class.java)
            // RaiseDisputeActivity reads the item under the "rechargeDetails" key.
            bundle.putSerializable("rechargeDetails", rechargeHistoryModal)
            intent.putExtras(bundle)
            mContext!!.startActivity(intent)
        }
    }

    /**
     * This counts the current list, which after filterList is the list passed to it.
     */
    override fun getItemCount(): Int {
        return rechargeHistoryModalList.size
    }

    /**
     * Stores the passed list by reference and calls notifyDataSetChanged, which rebinds every
     * visible row instead of animating single changes. An empty list leaves the RecyclerView with
     * no rows.
     */
    fun filterList(filterdNames: ArrayList<RecentRechargeHistoryModal>) {
        this.rechargeHistoryModalList = filterdNames
        notifyDataSetChanged()
    }

    /**
     * Looks up every child view once, when the row is inflated, so binding only has to set values.
     * Each id used here must exist in list_recent_recharges.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTxnId: TextView
        var tvDate: TextView
        var tvOperatorId: TextView
        var tvRecAmount: TextView
        var tvBalance: TextView
        var tvStatus: TextView
        var tvRecnNumber: TextView
        var tvDisputedStatus: TextView
        var btnDispute: Button
        var ivOperator: ImageView
        var tvOpeningBalance: TextView
        var tvCommisionRecvd: TextView
        var tvOperator: TextView
        var tvRefId: TextView

        init {
            tvTxnId = itemView.findViewById(R.id.tvTxnId)
            tvDate = itemView.findViewById(R.id.tvDate)
            tvOperatorId = itemView.findViewById(R.id.tvOperatorId)
            tvRecAmount = itemView.findViewById(R.id.tvRecAmnt)
            tvBalance = itemView.findViewById(R.id.tvBalance)
            tvStatus = itemView.findViewById(R.id.tvStatus)
            tvRecnNumber = itemView.findViewById(R.id.tvRecnNumber)
            tvDisputedStatus = itemView.findViewById(R.id.tvDispute)
            btnDispute = itemView.findViewById(R.id.btnDispute)
            ivOperator = itemView.findViewById(R.id.ivOperator)
            tvOpeningBalance = itemView.findViewById(R.id.tvOpeningBal)
            tvCommisionRecvd = itemView.findViewById(R.id.tvCommisionRecvd)
            tvOperator = itemView.findViewById(R.id.tvOperator)
            tvRefId = itemView.findViewById(R.id.tvRefId)
        }
    }

    companion object {
        const val imgUrl = "http://operator-images.example/assets/operator_img/"
    }
}
