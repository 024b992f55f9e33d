/*
 * Shows sub-accounts in a RecyclerView, one item_device_account row per SubAccount.DataBean, and
 * reports taps through OnItemClickListener. setData swaps the whole list and triggers a full
 * refresh, and a null list counts as empty. Each bind sets the account text and a click handler
 * that passes that row's account and userid.
 */
package com.brivatia.peanuthull.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.bean.SubAccount;

import java.util.List;

public class SubAccountAdapter extends RecyclerView.Adapter<SubAccountAdapter.SubViewHolder> {

    private List<SubAccount.DataBean> datas;
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;

    /**
     * The click handler reads this field at tap time, so a listener set after binding still gets
     * clicks, and while it is null taps do nothing.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public SubAccountAdapter(List<SubAccount.DataBean> datas, Context context) {
        this.datas = datas;
        this.mContext = context;
    }

    public void setData(List<SubAccount.DataBean> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public SubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_device_account, null);
        return new SubViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SubViewHolder holder, int position) {
        // Rows whose list or element is null are left without text or a handler from this bind.
        if (datas != null && datas.get(position) != null) {
            SubAccount.DataBean subAccount = datas.get(position);

            final String account = subAccount.getAccount();
            final String userid = subAccount.getUserid();

            holder.account.setText(account);

            // account and userid are captured per bind, so each tap reports the values of the row
            // it was bound to.
            holder.contentView.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClickListener(v, account, userid);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    static class SubViewHolder extends RecyclerView.ViewHolder {
        private TextView account;
        private View contentView;

        /**
         * Looks up the two child views once per holder so binding does not search the layout
         * again.
         */
        SubViewHolder(View v) {
            super(v);
            account = v.findViewById(R.id.tv_item_account);
            contentView = v.findViewById(R.id.content_view);
        }

    }

    public interface OnItemClickListener {
        void onItemClickListener(View v, String account, String userid);
    }

}
