/*
 * Lists Wi-Fi networks from a WiFiInfo list for an AdapterView, one item_wifi row each. getView
 * inflates a row only when no recycled view is given, caching its views in a ViewHolder tag. It
 * then sets the name, signal level, lock icon and check mark from the entry on every call, so
 * reused rows carry nothing over.
 */
package com.brivatia.peanuthull.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.bean.WiFiInfo;
import com.brivatia.peanuthull.utils.UIUtils;

import java.util.ArrayList;

/**
 * wifi列表的适配器
 */
public class WifiAdapter extends BaseAdapter {
    //数据集合
    private ArrayList<WiFiInfo> mList;
    //Context对象
    private Context mContext;

    /**
     * The list is kept by reference, so getCount and getView always read its current contents.
     */
    public WifiAdapter(ArrayList<WiFiInfo> list, Context context) {
        mList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int index) {
        return mList.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        //得到数据
        WiFiInfo info = mList.get(index);
        ViewHolder holder;
        //初始化view
        if (convertView == null) {
            //得到item的视图
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_wifi, null);
            //获取控件
            holder.tv_wifi_name = convertView.findViewById(R.id.tv_item_wifi_name);
            holder.iv_wifi_pwd = convertView.findViewById(R.id.iv_item_wifi_pwd);
            holder.iv_wifi_level = convertView.findViewById(R.id.iv_item_wifi_signal_level);
            holder.ivCheck = convertView.findViewById(R.id.iv_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_wifi_name.setText(info.getSsid());
        // UIUtils.getWifiLevel turns the value from getSingallevel into the level passed to
        // setImageLevel, which sets the level of the signal icon's drawable.
        holder.iv_wifi_level.setImageLevel(UIUtils.getWifiLevel(info.getSingallevel()));

        //获取wifi是否设置密码
        holder.iv_wifi_pwd.setVisibility(info.getEncryption() ? View.VISIBLE : View.INVISIBLE);
        // INVISIBLE rather than GONE keeps the space of the lock and check icons, so rows line up
        // whether or not they are shown.
        holder.ivCheck.setVisibility(info.isChecked() ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    static class ViewHolder {
        TextView tv_wifi_name;
        ImageView iv_wifi_pwd;
        ImageView iv_wifi_level;
        ImageView ivCheck;
    }
}
