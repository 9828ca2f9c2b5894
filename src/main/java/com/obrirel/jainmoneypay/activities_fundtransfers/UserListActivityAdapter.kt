/*
 * Binds each UserListModel to a row showing name, mobile and type, and passes a tap on that row's
 * transfer button to the listener with the row's model. Because the list is shared by reference,
 * changes the owner makes to it reach the screen only after the owner notifies the adapter.
 */
package com.obrirel.jainmoneypay.activities_fundtransfers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrirel.jainmoneypay.R
import com.obrirel.jainmoneypay.models.UserListModel

/** Rows of UserListActivity; the list is the activity's own, held by reference. */
class UserListActivityAdapter(
    context: Context,
    private val userListModelList: ArrayList<UserListModel>,
    private val listener: ListAdapterListener
) : RecyclerView.Adapter<UserListActivityAdapter.ViewHolder>() {

    /**
     * Built once from the constructor context and reused for every row.
     */
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    interface ListAdapterListener {
        fun onClickAtOKButton(userListModel: UserListModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.list_user_item, parent, false))
    }

    /**
     * A new click listener is set on each bind, so a recycled row's button reports the model it
     * was last bound to, not an earlier one.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val userListModel = userListModelList[position]
        holder.tvUserName.text = userListModel.cus_name
        holder.tvUserMobile.text = userListModel.cus_mobile
        holder.tvUserType.text = userListModel.cus_type
        holder.btnTransfer.setOnClickListener { listener.onClickAtOKButton(userListModel) }
    }

    /**
     * Reads the size live, so it matches the shared list whenever RecyclerView asks.
     */
    override fun getItemCount(): Int {
        return userListModelList.size
    }

    /**
     * The four views are looked up once per inflated row, so binding does no findViewById calls.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvUserName: TextView = itemView.findViewById(R.id.tvUserName)
        var tvUserMobile: TextView = itemView.findViewById(R.id.tvUserMobile)
        var tvUserType: TextView = itemView.findViewById(R.id.tvUserType)
        var btnTransfer: Button = itemView.findViewById(R.id.btnTransfer)
    }
}
