/*
 * List adapter over a caller-owned mutable list of HistoryAccount entries for the token-login
 * page. Each row shows the account's mobile number and a delete icon. Tapping the icon opens
 * DeleteAccountTipDialog. On confirm, the entry is removed from the shared list in place, its
 * stored data is removed on an IO coroutine, and the fragment and the list view are refreshed
 * without waiting for that work.
 */
package com.privetec.sdk.seayooaccount.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.HistoryAccount
import com.privetec.sdk.seayooaccount.support.AutoLoginManager
import com.privetec.sdk.seayooaccount.view.PrivetecAccountTokenLoginFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("NotifyDataSetChanged")
internal class HistoryAccountAdapter(
    /** The token-login page; its context inflates rows and dialogs. */
    private val fragment: PrivetecAccountTokenLoginFragment,
    private val list: MutableList<HistoryAccount>
) :
    BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    /**
     * Ids are positions, so they shift after a deletion.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * View-holder pattern: a new row is inflated and its holder is stored in the tag, while a
     * recycled row reuses its holder. The delete listener is reset on every bind so it targets the
     * account now at this position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val retView: View
        if (convertView == null) {
            holder = ViewHolder()
            retView = LayoutInflater.from(fragment.requireContext())
                .inflate(R.layout.privetec_account_history_account_options_item, null)
            holder.tvPhone = retView
                .findViewById(R.id.privetec_account_history_account_options_item_tv_phone)
            holder.ivDelete = retView
                .findViewById(R.id.privetec_account_ssrl_iv_delete)
            retView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            retView = convertView
        }

        val accountInfo: HistoryAccount = list[position]
        holder.tvPhone?.text = accountInfo.mobile
        holder.ivDelete!!.setOnClickListener {
            showWarningDialog(accountInfo)
        }

        return retView
    }


    private fun showWarningDialog(accountInfo: HistoryAccount) {
        val dialog = DeleteAccountTipDialog(fragment.requireContext())
        dialog.setDeleteAccountTipDialogListener(object : DeleteAccountTipDialog.DeleteAccountTipDialogListener {
            override fun onConfirmListener() {
                LogUtils.d({ TAG }, { "onConfirmListener" })
                // Removes the first element equal to this entry.
                list.remove(accountInfo)

                // Runs on a fresh scope not tied to the fragment, first saving the signature with
                // the delete flag and then deleting by unionId.
                CoroutineScope(Dispatchers.IO).launch {
                    AutoLoginManager.saveHistoryAccountInfo(accountInfo.signature, isDeleteHistory = true)
                    AutoLoginManager.deleteHistoryAccount(accountInfo.unionId)
                }
                // The fragment refresh and notifyDataSetChanged both run right after the in-memory
                // removal.
                fragment.refreshHistoryAccountView()
                notifyDataSetChanged()
            }

            override fun onCancelListener() {
                LogUtils.d({ TAG }, { "onCancelListener" })
            }
        })
        dialog.show()
    }

    class ViewHolder {
        var tvPhone: TextView? = null
        var ivDelete: ImageView? = null
    }

    companion object {
        const val TAG: String = "AccountAdapter# "
    }
}
